package com.android.jcj.breedclient2;

import com.android.jcj.breedclient2.activitys.TabMainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTestBase {
    @Test
    public void manualLoginOpensMainTabs() {
        TabMainActivity tabs = login(CUSTOMER, PASSWORD);
        assertEquals("0", tabs.getTabHost().getCurrentTabTag());
        click(tabs, R.id.cLinearLayout);
        assertEquals("2", tabs.getTabHost().getCurrentTabTag());
        System.out.println("TABS " + tabs.getLocalActivityManager().getCurrentActivity() + " view " + tabs.getTabHost().getCurrentView());
    }
}
