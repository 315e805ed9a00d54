/*
 * Runs the settings screen, with a back button and one click listener that handles logout, the
 * address and password screens, and clearing the cache. Logout first asks for confirmation. It
 * then deletes the stored user file, clears the static user fields in MyApplication, and opens
 * LoginActivity with FLAG_ACTIVITY_CLEAR_TOP. Cache clearing shows a progress dialog and deletes a
 * folder synchronously on the main thread. It then sends message 1 to the handler, which dismisses
 * the dialog 1.5 seconds later.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.dialog.OnItemClickListener;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.views.TitleView;

import java.io.File;

public class SettingActivity extends BaseActivity {
    private LinearLayout llAddress,llPwd,llCache;
    private TextView tvQuit;
    private TitleView titleView;
    /**
     * Shared between the click handler and mHandler; each cache click replaces it with a new
     * dialog instance.
     */
    private ProgressDialog dialog;
    /**
     * Only message code 1 is acted on. It posts the dismissal 1500 ms later, so the dialog stays
     * on screen for at least that long even when the deletion ends at once.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what==1){
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if(dialog!=null){
                            dialog.dismiss();
                        }

                    }
                }, 1500);
            }

        };

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
        tvQuit = (TextView) findViewById(R.id.tv_quit);
        llAddress = (LinearLayout) findViewById(R.id.ll_address);
        llPwd=(LinearLayout) findViewById(R.id.ll_pwd);
        llCache=(LinearLayout) findViewById(R.id.ll_cache);
        // Each view gets its own listener instance, but all of them go through the same switch on
        // the view id.
        tvQuit.setOnClickListener(new OnClickListen());
        llAddress.setOnClickListener(new OnClickListen());
        llPwd.setOnClickListener(new OnClickListen());
        llCache.setOnClickListener(new OnClickListen());
    }

    private class OnClickListen implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.tv_quit:
                    new AlertView("温馨提示", "确定要退出登录吗？", "取消", new String[]{"确定"}, null, SettingActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            // Position 0 is the first and only entry of the button array passed
                            // above, so cleanup runs only for that button.
                            if (position == 0) {
                                // The user file sits in the app cache folder built from
                                // MyApplication path constants; removing it clears the saved login
                                // data on disk.
                                File file=new File(FileUtil.getAppCacheDateFolder(MyApplication.FILE_FLAG + File.separator + MyApplication.FILE_INFO), MyApplication.FILE_USER);
                                Log.e("lp","file "+file.getAbsolutePath());
                                Log.e("lp","file删除之前 "+file.exists());
                                if(file.exists()){
                                    file.delete();
                                }
                                Log.e("lp","file删除之后 "+file.exists());
                                // These static fields are read by other screens; ShopActivity
                                // sends USER_ID as cusId, so they must be emptied along with the
                                // file.
                                MyApplication.USER_ID="";
                                MyApplication.USER_TYPE="";
                                // With CLEAR_TOP, if LoginActivity is already in the task, the
                                // activities above it, this one included, are finished.
                                startActivity(new Intent(SettingActivity.this,LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                        }
                    }).setCancelable(true).show();
                    break;
                case R.id.ll_address://收货地址
                    intent=new Intent(SettingActivity.this,ManageAddrActivity.class);
                    startActivity(intent);
                    break;
                case R.id.ll_pwd://修改密码
                    intent=new Intent(SettingActivity.this,ModifyPwdActivity.class);
                    startActivity(intent);
                    break;
                case R.id.ll_cache://清除缓存
                         // The dialog cannot be cancelled by the user; it closes through the
                         // handler message, or at once if the folder cannot be deleted.
                         dialog=new ProgressDialog(SettingActivity.this);
                        dialog.setCancelable(false);
                        dialog.show();
                        // The deletion runs inside the click callback on the main thread, so the
                        // dialog is shown before the work starts.
                        File file=new File(FileUtil.getAppSdcardDateFolder("BreedClient"));
                        if(file.exists()){
                            boolean success= FileUtil.deleteDirectory(file.getAbsolutePath());
                            // The success and the folder-missing paths both close the dialog
                            // through the delayed handler message; only a failed delete closes it
                            // at once.
                            if(success){
                                mHandler.sendEmptyMessage(1);
                            }else{
                                dialog.dismiss();
                            }
                        }else{
                            mHandler.sendEmptyMessage(1);
                        }

                    break;
            }
        }

    }
}
