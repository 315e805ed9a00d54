/*
 * Signs the user in, either automatically from a serialized LoginEntity cache file plus saved
 * credentials, or by hand through the login form. onCreate requests runtime permissions, then, if
 * the user file exists, restores the LoginEntity singleton and MyApplication's user id and type
 * and calls startLogin with isShow false; if there is no file or reading fails, initViews shows
 * the form. startLogin posts account and password; on success it rebuilds the company list and
 * either refreshes the singleton from the file (automatic) or saves credentials, writes the file
 * and registers the chat profile and push alias (manual), then opens TabMainActivity. The layout
 * is set only in initViews, so an automatic attempt shows no form unless it fails.
 */
package com.android.jcj.breedclient2.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.cache.LCIMProfileCache;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.dialog.OnItemClickListener;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.ConfigManager;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.entitys.LoginEntity;
import com.entitys.UserCompanyEntity;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private EditText accountEditText;
    private EditText passwordEditText;
    private TextView tvForgetPwd;

    /**
     * Both message codes toast the String carried in msg.obj.
     */
    private static final int FAIL_MESSAGE = 2;
    private static final int ERROR_MESSAGE=3;

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is cast to String before the switch, so every message must carry a String or
            // null.
            String message = (String) msg.obj;
            switch (msg.what){
                case FAIL_MESSAGE:
                    UIHelper.showToastAsCenter(LoginActivity.this,message);
                    break;

                case ERROR_MESSAGE:
                    UIHelper.showToastAsCenter(LoginActivity.this,message);
                    break;
            }
        }
    };

    /**
     * Companies from the latest successful login; cleared at the start of each success before
     * being refilled.
     */
    private ArrayList<UserCompanyEntity> userList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permission requests are asynchronous; the code below runs immediately without waiting
        // for the user's answer.
        if ((ActivityCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.READ_PHONE_STATE))
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_STATE}, 777);
        }
        // WRITE_SETTINGS is checked only on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean canWrite = ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
            if (!canWrite) {
                ActivityCompat.requestPermissions(LoginActivity.this,
                        new String[]{Manifest.permission.WRITE_SETTINGS}, 123);
            }
        }
        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请WRITE_EXTERNAL_STORAGE权限
            ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.READ_LOGS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 456);
        }

        if ((ActivityCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.READ_PHONE_STATE))
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_STATE}, 777);
        }

        //当且仅当用户文件存在时读取，不存在时不读取
        File file = new File(FileUtil.getAppCacheDateFolder(MyApplication.FILE_FLAG
                + File.separator+MyApplication.FILE_INFO), MyApplication.FILE_USER);
        Log.e("lp","file "+file.getAbsolutePath());

        // Restores the singleton and the global user id and type from the serialized file before
        // the silent login.
        if (file.exists()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                LoginEntity loginEntity = (LoginEntity) ois.readObject();
                LoginEntity.getInstance().setUserID(loginEntity.getUserID());
                LoginEntity.getInstance().setUserCompanyEntities(loginEntity.getUserCompanyEntities());
                LoginEntity.getInstance().setPhoto(loginEntity.getPhoto());
                LoginEntity.getInstance().setNickName(loginEntity.getNickName());
                MyApplication.USER_ID = loginEntity.getUserID();
                MyApplication.USER_TYPE = loginEntity.getUserType();

                // Credentials saved by an earlier manual login; isShow false selects the
                // file-refresh branch in Success.
                String loginName = ConfigManager.getInstance(LoginActivity.this).loadString(MyApplication.LOGIN_ID);
                String loginPwd = ConfigManager.getInstance(LoginActivity.this).loadString(MyApplication.LOGIN_PWD);

                startLogin(loginName,loginPwd,false);

            } catch (Exception e) {
                // Any exception while reading the file, such as a corrupt or incompatible object,
                // falls back to the manual form.
                e.printStackTrace();
                initViews();
            }


        }else {
            initViews();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent always rebuilds the form.
        super.onNewIntent(intent);

        initViews();

    }

    private void initViews() {

        // Only place the layout is set; calling it again recreates the views, clears the password
        // field and refills the saved account.
        setContentView(R.layout.activity_login);
        this.accountEditText = (EditText) findViewById(R.id.accountEditText);
        this.passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        this.tvForgetPwd = (TextView) findViewById(R.id.recoveryButton);


        String account = ConfigManager.getInstance(LoginActivity.this).loadString(MyApplication.LOGIN_ID);

        accountEditText.setText(account);

        tvForgetPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
    }

    public void allClick(View v) {
        switch (v.getId()) {
            case R.id.loginButton: {
                String username = this.accountEditText.getText().toString();
                String password = this.passwordEditText.getText().toString();

                // Only the password is checked for emptiness; the account text is sent as entered.
                if (StringUtil.isEmpty(passwordEditText.getText().toString())) {
                    UIHelper.showToastAsCenter(this,"密码不能为空");
                    return;
                }
                startLogin(username, password,true);

                break;
            }
            case R.id.recoveryButton: {
                // Recovery only shows a notice; the dialog cannot be cancelled, so its single
                // button must be pressed.
                new AlertView("请与管理员联系", null, null,
                    new String[]{"确定"}, null, LoginActivity.this, AlertView.Style.Alert,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {

                        }
                    }).setCancelable(false).show();

                break;
            }
            default:
                break;
        }
    }

    /**
     * 开始登录
     */
    private void startLogin(final String account, final String pwd, final boolean isShow) {
        // Request body for login, with keys "account" and "password".
        Map<String, String> map = new HashMap<>();
        map.put("account", account);
        map.put("password", pwd);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().login(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object object, String message) {
                try {

                    // Clearing first keeps repeated logins from stacking duplicate company
                    // entries.
                    userList.clear();

                    JSONObject json = new JSONObject(object.toString());
                    MyApplication.USER_TYPE = json.optString("userType");  //用户类型

                    JSONArray jsonArr = json.optJSONArray("userList");

                    UserCompanyEntity ucEntity;

                    // Each element supplies the user id for one company ("id") and a "vender"
                    // object with the company id and name.
                    for (int i = 0; i < jsonArr.length(); i++) {

                        JSONObject userObj = jsonArr.getJSONObject(i);

                        ucEntity = new UserCompanyEntity();

                        JSONObject venderObject = userObj.optJSONObject("vender");
                        String companyId = venderObject.optString("id");
                        String companyName = venderObject.optString("name");

                        ucEntity.setContent(companyName);
                        ucEntity.setCompanyID(companyId);
                        ucEntity.setUserID(userObj.optString("id"));
                        userList.add(ucEntity);
                    }

                    // Every "|" is stripped from the photo value, e.g. "a|b.jpg" becomes "ab.jpg".
                    String photo = json.optString("photo").replace("|", "");
                    String nickName = json.optString("name");

                    try {
                        File file;

                        file = new File(FileUtil.getAppCacheDateFolder(MyApplication.FILE_FLAG
                                +File.separator+MyApplication.FILE_INFO), MyApplication.FILE_USER);

                        LoginEntity loginEntity;

                        // Automatic path: the file is read again and supplies user id, photo and
                        // nickname, while the company list comes from this response; the user type
                        // is set only on the read copy and the file is not rewritten.
                        if (!isShow && file.exists()) {//自动登录且存在，读文件
                            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));

                            loginEntity = (LoginEntity) ois.readObject();

                            LoginEntity.getInstance().setUserID(loginEntity.getUserID());
                            LoginEntity.getInstance().setUserCompanyEntities(userList);
                            LoginEntity.getInstance().setPhoto(loginEntity.getPhoto());
                            LoginEntity.getInstance().setNickName(loginEntity.getNickName());
                            loginEntity.setUserType(MyApplication.USER_TYPE);

                            MyApplication.USER_ID = loginEntity.getUserID();

                        } else {
                            //将账号密码保存起来
                            ConfigManager.getInstance(LoginActivity.this).putString(MyApplication.LOGIN_ID, account);
                            ConfigManager.getInstance(LoginActivity.this).putString(MyApplication.LOGIN_PWD, pwd);

                            // Manual path: the first company's user id becomes the current user;
                            // with an empty list get(0) throws, the inner catch swallows it, and
                            // the file, chat profile and alias steps are skipped.
                            MyApplication.USER_ID = userList.get(0).getUserID();

                            loginEntity = LoginEntity.getInstance();

                            loginEntity.setNickName(nickName);
                            loginEntity.setPhoto(photo);
                            loginEntity.setUserType(MyApplication.USER_TYPE);
                            loginEntity.setUserCompanyEntities(userList);
                            loginEntity.setUserID(MyApplication.USER_ID);


                            // The stream below overwrites any earlier contents, so the file always
                            // holds the latest manual login.
                            if (!file.exists()) {
                                file.createNewFile();
                            }

                            FileOutputStream os = new FileOutputStream(file);
                            ObjectOutputStream oos = new ObjectOutputStream(os);
                            oos.writeObject(loginEntity);
                            oos.flush();
                            oos.close();

                            // Chat profile and push alias are registered under the user id only on
                            // manual login.
                            LCChatKitUser lcChatKitUser = new LCChatKitUser(MyApplication.USER_ID, nickName, photo);
                            LCIMProfileCache.getInstance().cacheUser(lcChatKitUser);

                            MyApplication.getAppInstance().setJpushAlias(MyApplication.USER_ID);
                        }





                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only a JSONException from parsing skips this; exceptions in the file and
                    // cache step are printed and the main screen still opens.
                    Intent intent = new Intent(LoginActivity.this, TabMainActivity.class);
                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // With the user file present, initViews is called so the form appears even when the
            // automatic attempt never set a layout; in both branches the toast text is
            // object.toString().
            @Override
            public void Failure(Object object, String msg) {
                //用户文件存在时显示登录界面
                File file = new File(FileUtil.getAppCacheDateFolder(MyApplication.FILE_FLAG
                        +File.separator+MyApplication.FILE_INFO), MyApplication.FILE_USER);
                if (file.exists()){
                    initViews();
                    UIHelper.showToastAsCenter(LoginActivity.this, object.toString());
                }else {
                    UIHelper.showToastAsCenter(LoginActivity.this, object.toString());
                }

            }

            // Same fallback as Failure, toasting the error message instead.
            @Override
            public void Error(String message) {
                //用户文件存在时显示登录界面
                File file = new File(FileUtil.getAppCacheDateFolder(MyApplication.FILE_FLAG
                        +File.separator+MyApplication.FILE_INFO), MyApplication.FILE_USER);
                if (file.exists()){
                    initViews();
                    UIHelper.showToastAsCenter(LoginActivity.this, message);
                }else {
                    UIHelper.showToastAsCenter(LoginActivity.this, message);
                }

            }
        }, MyApplication.getLoadingContent(LoginActivity.this),isShow);

    }


}
