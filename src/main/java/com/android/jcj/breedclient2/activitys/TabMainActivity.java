/*
 * Hosts the app's four main screens in a TabHost and drives a custom bottom bar of four
 * LinearLayouts, each with an icon, a label and a badge. Taps go through setTabItemChange, which
 * restyles the bar and switches the TabHost. Badge values come from PushDao records in onStart and
 * checkBadgeData, and from MessageReceiver broadcasts through setBadgeData. The static tabInstance
 * and isForeground fields let other code reach this activity and see whether it is visible. onStop
 * serializes the login entity to a cache file, and two back presses within two seconds close the
 * chat client and every activity.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.leancloud.chatkit.LCChatKit;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseTabActivity;
import com.android.jcj.breedclient2.db.ConversationDao;
import com.android.jcj.breedclient2.db.PushDao;
import com.android.jcj.breedclient2.interfaces.BadgeListener;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.entitys.ConversationEntity;
import com.entitys.LoginEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class TabMainActivity extends BaseTabActivity implements BadgeListener {
    private LinearLayout aLayout,bLayout,cLayout, dLayout;
    ImageView aImageView,bImageView, cImageView, dImageView;
    TextView aTextView,bTextView,cTextView, dTextView;
    Bitmap a_normal_Bitmap, a_press_Bitmap;
    Bitmap b_normal_Bitmap, b_press_Bitmap;
    Bitmap c_normal_Bitmap, c_press_Bitmap;
    Bitmap d_normal_Bitmap, d_press_Bitmap;
    private int curSelect = 0;
    /**
     * The TYPE_ values are the tab indices used in three places: as the TabHost tags "0" to "3"
     * added in onCreate, in the switch of setTabItemChange and in the switch of noticeBadge.
     * Changing one of them means changing all three.
     */
    public static final int TYPE_HOME = 0;
    public static final int TYPE_NOTICE = 1;
    public static final int TYPE_SHOP = 2;
    public static final int TYPE_PERSON = 3;
    /**
     * Static handle assigned in onCreate, so it points at the most recently created instance.
     */
    public static TabMainActivity tabInstance;
    private Badge aBadge,bBadge, cBadge, dBadge;
    private MessageReceiver mMessageReceiver;
    /**
     * MessageReceiver reacts only to this action and reads the push kind from the int extra
     * "pushType".
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.android.jcj.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    /**
     * Time in milliseconds of the back press that last showed the exit toast. It starts at 0, so
     * the first press always shows the toast because the current time minus 0 is far above 2000.
     */
    long exitTime;
    /**
     * True between onResume and onPause.
     */
    public static boolean isForeground = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabmain_activity);
        aLayout = (LinearLayout) findViewById(R.id.aLinearLayout);
        bLayout = (LinearLayout) findViewById(R.id.bLinearLayout);
        cLayout = (LinearLayout) findViewById(R.id.cLinearLayout);
        dLayout = (LinearLayout) findViewById(R.id.dLinearLayout);
        registerMessageReceiver();
        tabInstance = this;

        /** 初始化图片 **/
        a_normal_Bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.tab_a_normal);
        b_normal_Bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.tab_b_normal);
        c_normal_Bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.tab_c_normal);
        d_normal_Bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.tab_d_normal);
        // Each tab has a normal and a pressed bitmap. They are decoded once here, and
        // setTabItemChange only swaps them, so a tap never decodes a bitmap.
        a_press_Bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.tab_a_press);
        b_press_Bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.tab_b_press);
        c_press_Bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.tab_c_press);
        d_press_Bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.tab_d_press);
        aImageView = (ImageView) findViewById(R.id.aImageView);
        bImageView = (ImageView) findViewById(R.id.bImageView);
        cImageView = (ImageView) findViewById(R.id.cImageView);
        dImageView = (ImageView) findViewById(R.id.dImageView);
        aTextView = (TextView) findViewById(R.id.aTextView);
        bTextView = (TextView) findViewById(R.id.bTextView);
        cTextView = (TextView) findViewById(R.id.cTextView);
        dTextView = (TextView) findViewById(R.id.dTextView);
        // Must run after aLayout to dLayout are looked up, because each badge is bound to its
        // layout.
        initBadge();
        
        findViewById(R.id.aLinearLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTabItemChange(TYPE_HOME);
            }

        });
        findViewById(R.id.bLinearLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTabItemChange(TYPE_NOTICE);
            }

        });
        findViewById(R.id.cLinearLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTabItemChange(TYPE_SHOP);
            }

        });
        findViewById(R.id.dLinearLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTabItemChange(TYPE_PERSON);
            }

        });
        // Tags are the TYPE_ numbers as strings. setIndicator(null, null) gives the built-in
        // indicators no label or icon, since the LinearLayouts above serve as the visible tab bar.
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator(null, null).setContent(new Intent(this, HomeActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator(null, null).setContent(new Intent(this, NoticeActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator(null, null).setContent(new Intent(this, ShopActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("3").setIndicator(null, null).setContent(new Intent(this, PersonalActivity.class)));
        // Runs only after all four tabs are added, because setCurrentTabByTag needs the tag to
        // exist.
        setTabItemChange(TYPE_HOME);
        // Runs after initBadge has created the badges it writes to.
        checkBadgeData();
    }

    // 检查红点数据，若为-1，则接着显示红点
    private void checkBadgeData(){
        // Reads the stored records for push types 5, 6 and 8 for the current user. A stored badge
        // number of exactly -1 puts a dot on the person tab (types 5 and 6) or on the notice tab
        // (type 8). A missing record or any other value leaves that badge untouched.
        ConversationEntity dogEntity = PushDao.getInstance().queryByPushType(5, MyApplication.USER_ID);
        ConversationEntity promoteEntity = PushDao.getInstance().queryByPushType(6, MyApplication.USER_ID);
        ConversationEntity noticeEntity = PushDao.getInstance().queryByPushType(8, MyApplication.USER_ID);
        if(dogEntity != null && dogEntity.getBadgeNumber() == -1) noticeBadge(TYPE_PERSON,-1);
        if(promoteEntity != null && promoteEntity.getBadgeNumber() == -1) noticeBadge(TYPE_PERSON,-1);
        if(noticeEntity != null && noticeEntity.getBadgeNumber() == -1) noticeBadge(TYPE_NOTICE,-1);
    }

    /**
     * Public entry point for switching tabs by TYPE_ index from outside the activity.
     */
    public void setNoticeChecked(int position){
        setTabItemChange(position);
    }

    @Override
    protected void onDestroy() {
    	// Unregisters from both places, matching the two registrations in registerMessageReceiver.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // The same receiver is registered with the system and with LocalBroadcastManager, so it
        // gets the action whichever way it is sent. The high priority affects only ordered system
        // broadcasts.
        registerReceiver(mMessageReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                // A missing extra gives -1, which matches no case. Only 8 (notice tab) and 3 or 4
                // (person tab) have any effect, and every other type is ignored.
                int pushType = intent.getIntExtra("pushType",-1);
                switch (pushType) {
                    case 8:
                        setBadgeData(TYPE_NOTICE);
                        break;
                    case 3:
                    case 4:
                        setBadgeData(TYPE_PERSON);
                        break;
                }
            }
        }
    }

    /**
     * Each badge is attached to its whole tab layout and styled by setBadge, so all four share the
     * same corner and offset.
     */
    private void initBadge(){
        aBadge = new QBadgeView(this);
        aBadge.bindTarget(aLayout);
        setBadge(aBadge);

        bBadge = new QBadgeView(this);
        bBadge.bindTarget(bLayout);
        setBadge(bBadge);

        cBadge = new QBadgeView(this);
        cBadge.bindTarget(cLayout);
        setBadge(cBadge);

        dBadge = new QBadgeView(this);
        dBadge.bindTarget(dLayout);
        setBadge(dBadge);
    }

    public void clearBadge(int index){
        // A badge number of 0 hides the badge.
        noticeBadge(index, 0);
    }
    
    private void setBadge(Badge badge){
        // The true flags make the text size and the offsets density-scaled units rather than raw
        // pixels.
        badge.setBadgeGravity(Gravity.START | Gravity.TOP);
        badge.setBadgeTextSize(14, true);
        badge.setGravityOffset(60, 10, true);
    }
    
    private void setDotBadge(Badge badge){
    	badge.setBadgeGravity(Gravity.END | Gravity.BOTTOM);
        badge.setBadgeTextSize(14, true);
        badge.setGravityOffset(15, 40, true);
    }

    @Override
    public void noticeBadge(int index, int number) {
        // A positive number shows a count, 0 hides the badge and -1 shows a dot. An index outside
        // 0 to 3 matches no case and does nothing.
        switch (index){
            case TYPE_HOME:
                aBadge.setBadgeNumber(number);
                break;
            case TYPE_NOTICE:
                bBadge.setBadgeNumber(number);
                break;
            case TYPE_SHOP:
                cBadge.setBadgeNumber(number);
                break;
            case TYPE_PERSON:
                dBadge.setBadgeNumber(number);
                break;
        }
    }

    /**
     * For the notice tab, if NoticeActivity exists and is in the foreground, it reloads its list
     * and no dot is set. Otherwise the notice badge becomes a dot. For the person tab,
     * PersonalActivity refreshes its tips if it exists, and the dot is set either way.
     */
    private void setBadgeData(int index){
        if(index == TYPE_NOTICE){
            if(NoticeActivity.noticeInstance != null){
                if(NoticeActivity.isForeground){
                    NoticeActivity.noticeInstance.refreshData();
                }else{
                    bBadge.setBadgeNumber(-1);
                }
            }else{
                bBadge.setBadgeNumber(-1);
            }
        }else if(index == TYPE_PERSON){
            if(PersonalActivity.personInstance != null){
                PersonalActivity.personInstance.refreshTips();
            }
            dBadge.setBadgeNumber(-1);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Restores badges each time the activity becomes visible: the notice tab from push type 8
        // and the person tab from push type 3. For USER_TYPE "2", a nonzero type-4 count overrides
        // the person badge. For example, type 3 = 2 and type 4 = 5 shows 5, while type 4 = 0 keeps
        // 2.
        ConversationEntity noticeEntity = PushDao.getInstance().queryByPushType(8, MyApplication.USER_ID);
        ConversationEntity dogEntity = PushDao.getInstance().queryByPushType(3, MyApplication.USER_ID);
        if(noticeEntity != null){
            bBadge.setBadgeNumber(noticeEntity.getBadgeNumber());
        }
        if(dogEntity != null){
            dBadge.setBadgeNumber(dogEntity.getBadgeNumber());
        }
        if(MyApplication.USER_TYPE.equals("2")){
            ConversationEntity promoteEntity = PushDao.getInstance().queryByPushType(4, MyApplication.USER_ID);
            if(promoteEntity != null && promoteEntity.getBadgeNumber() != 0)
                dBadge.setBadgeNumber(promoteEntity.getBadgeNumber());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }
    
    public void setTabItemChange(int index) {
        curSelect = index;
        int normalColor = Color.parseColor("#cccccc");
        int selectColor = Color.parseColor("#42c076");
        // Every tab is reset to the normal colour and bitmap before the chosen one is highlighted,
        // so only one tab looks selected. An index outside 0 to 3 leaves all tabs unhighlighted
        // and the current screen unchanged.
        aTextView.setTextColor(normalColor);
        bTextView.setTextColor(normalColor);
        cTextView.setTextColor(normalColor);
        dTextView.setTextColor(normalColor);
        aImageView.setImageBitmap(a_normal_Bitmap);
        bImageView.setImageBitmap(b_normal_Bitmap);
        cImageView.setImageBitmap(c_normal_Bitmap);
        dImageView.setImageBitmap(d_normal_Bitmap);
        TabHost tabHost = getTabHost();
        switch (index) {
            case TYPE_HOME:
                aImageView.setImageBitmap(a_press_Bitmap);
                aTextView.setTextColor(selectColor);
                tabHost.setCurrentTabByTag("0");
                break;
            case TYPE_NOTICE:
                bImageView.setImageBitmap(b_press_Bitmap);
            	bTextView.setTextColor(selectColor);
            	tabHost.setCurrentTabByTag("1");
            	break;
            case TYPE_SHOP:
            	cImageView.setImageBitmap(c_press_Bitmap);
            	cTextView.setTextColor(selectColor);
            	tabHost.setCurrentTabByTag("2");
            	break;
            case TYPE_PERSON:
                dImageView.setImageBitmap(d_press_Bitmap);
            	dTextView.setTextColor(selectColor);
            	tabHost.setCurrentTabByTag("3");
            	break;
        }
    }

    @Override
    protected void onStop() {
        // Overwrites the cached user file with the LoginEntity singleton, after copying the
        // current USER_ID into it. writeObject needs that object to be serializable. Any
        // IOException is only printed, and super.onStop runs either way.
        File file = new File(FileUtil.getAppCacheDateFolder(MyApplication.FILE_FLAG + File.separator + MyApplication.FILE_INFO), MyApplication.FILE_USER);
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            LoginEntity.getInstance().setUserID(MyApplication.USER_ID);
            oos.writeObject(LoginEntity.getInstance());
            oos.flush();
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /*** 退出键 ***/
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Two presses are needed to exit. A press at t=10000 with exitTime 0 gives a
                // difference above 2000, so it shows the toast and stores 10000. A press at
                // t=11500 gives 1500, so the app exits. A press after t=12000 shows the toast
                // again.
                if (System.currentTimeMillis() - exitTime > 2000) {
                    Toast.makeText(TabMainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    if(LCChatKit.getInstance().getClient() != null){
                        // The close result is ignored, so the exit steps below run without waiting
                        // for it.
                        LCChatKit.getInstance().getClient().close(new AVIMClientCallback() {
                            @Override
                            public void done(AVIMClient avimClient, AVIMException e) {
                            }
                        });
                    }
                    MyApplication.getAppInstance().clearAllActivity();
                    ConversationDao.getInstance().close();
                    finish();
                }
                // Returning true consumes the back key-down, so the default back handling does not
                // run for it.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true when there is no exception. Otherwise it prints the stack trace, toasts the
     * message and returns false, so a caller should go on only when the result is true.
     */
    protected boolean filterException(Exception e) {
        if (e != null) {
            e.printStackTrace();
            toast(e.getMessage());
            return false;
        }
        return true;
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
