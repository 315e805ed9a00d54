/*
 * Shows an account-management screen whose title bar closes it and whose two entries open
 * BindListActivity or BindPayListActivity.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.views.TitleView;

/*
 *账户管理
 */
public class ManagePayActivity  extends BaseActivity{
    private TitleView titleView;
    private LinearLayout llQuXian,llZhiFu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_pay);
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        llQuXian = (LinearLayout) findViewById(R.id.ll_quxian);
        llZhiFu = (LinearLayout) findViewById(R.id.ll_zhifu);
    }

    /**
     * Dispatches by view id: ll_quxian opens BindListActivity, ll_zhifu opens BindPayListActivity,
     * and any other id is ignored.
     */
    public void OnClick(View v){
        switch (v.getId()){
            case R.id.ll_quxian:
                startActive(BindListActivity.class);
                break;
            case R.id.ll_zhifu:
                startActive(BindPayListActivity.class);
                break;
        }
    }
    /**
     * Starts the given activity with a plain intent and no extras; this screen stays on the back
     * stack beneath it.
     */
    private void startActive(Class cla){
        Intent intent = new Intent(this, cla);
        startActivity(intent);
    }
}
