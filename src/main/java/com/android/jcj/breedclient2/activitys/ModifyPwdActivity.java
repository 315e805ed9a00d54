/*
 * Changes the login password. The save button checks, in order, that all three fields are filled,
 * that the old entry matches the password saved under MyApplication.LOGIN_PWD in ConfigManager,
 * and that the new entry matches its confirmation. The first failed check shows a toast and stops.
 * Only after all pass does sendData post userId and the new password. On success it saves the new
 * password locally, closes the tracked activities and the tab screen, and opens LoginActivity so
 * the user signs in again.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.ConfigManager;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.android.jcj.breedclient2.utils.ValidateOperator;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/*
 *修改密码
 */
public class ModifyPwdActivity extends BaseActivity {
    private TitleView titleView;
    private EditText etOldPwd, etNewPwd, etConfirmPwd;
    private TextView tvSubmit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        etOldPwd = (EditText) findViewById(R.id.bEditText);
        etNewPwd = (EditText) findViewById(R.id.cEditText);
        etConfirmPwd = (EditText) findViewById(R.id.dEditText);



        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldPwd = etOldPwd.getText().toString();
                String newPwd = etNewPwd.getText().toString();
                String confirmPwd = etConfirmPwd.getText().toString();
                if(StringUtil.isEmpty(oldPwd)){
                    UIHelper.showToastAsCenter(ModifyPwdActivity.this,"请填写旧密码");
                    return;
                }
                if(StringUtil.isEmpty(newPwd)){
                    UIHelper.showToastAsCenter(ModifyPwdActivity.this,"请填写新密码");
                    return;
                }
                if(StringUtil.isEmpty(confirmPwd)){
                    UIHelper.showToastAsCenter(ModifyPwdActivity.this,"请填写确认密码");
                    return;
                }

                // The old password is compared with the locally saved login password, so no
                // network call happens unless it matches.
                String pwd = ConfigManager.getInstance(ModifyPwdActivity.this).loadString(MyApplication.LOGIN_PWD);
                if(!ValidateOperator.comparePasswords(pwd, oldPwd)) {
                    UIHelper.showToastAsCenter(ModifyPwdActivity.this, "当前旧密码不正确");
                    return;
                }
                // Only a confirmed match reaches sendData; a mismatch shows a toast and sends
                // nothing.
                if (ValidateOperator.comparePasswords(newPwd, confirmPwd)) {
                    sendData(newPwd);
                }else {
                    UIHelper.showToastAsCenter(ModifyPwdActivity.this,"两次密码不一致");
                    return;
                }
            }
        });

    }

    /**
     * Returns true when e is null; otherwise prints the trace, toasts the exception's message and
     * returns false.
     */
    protected boolean filterException(Exception e) {
        if (e != null) {
            e.printStackTrace();
            toast(e.getMessage());
            return false;
        }
        return true;
    }

    protected void toast(String res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    /**
     * On success, the response data's string form is shown as a toast. The new password is then
     * stored, every activity tracked by MyApplication is cleared, the tab screen is finished, and
     * LoginActivity is started last.
     */
    private void sendData(final String newPwd){
        Map<String,String> map = new HashMap<>();
        map.put("userId",MyApplication.USER_ID);
        map.put("pwd",newPwd);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().userModificationPass(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                UIHelper.showToastAsCenter(ModifyPwdActivity.this,data.toString());
                // Storing it here keeps the saved value in step with the server, so the next
                // change is compared against the new password.
                ConfigManager.getInstance(ModifyPwdActivity.this).putString(MyApplication.LOGIN_PWD, newPwd);
                MyApplication.getAppInstance().clearAllActivity();
                // Finished through the static tabInstance, which must be non-null at this point or
                // the call throws before LoginActivity starts.
                TabMainActivity.tabInstance.finish();
                Intent intent = new Intent(ModifyPwdActivity.this, LoginActivity.class);
                startActivity(intent);
            }

            @Override
            public void Failure(Object data, String message) {
                // Failure and error only show the message; the fields and the stored password stay
                // unchanged.
                UIHelper.showToastAsCenter(ModifyPwdActivity.this,message);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(ModifyPwdActivity.this,message);
            }
        }, MyApplication.getLoadingContent(ModifyPwdActivity.this), true);
    }
}
