/*
 * Displays the user's profile: name, login name, email and avatar image. When the launching intent
 * exists, the UserEntity passed under "data" fills the views directly. Otherwise getData fetches
 * the profile for MyApplication.USER_ID, copies it into user and fills the same views. An empty
 * email is shown as placeholder text, and the avatar falls back to the default_head image.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.entitys.UserEntity;
import com.views.CircleImageView;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *修改个人信息
 */
public class ModifyActivity extends BaseActivity {
    private TitleView titleView;
    private TextView tvUserName, etMail, tvName;
    private CircleImageView ivHeader;
    /**
     * Profile being shown; taken from the intent's "data" extra and updated field by field in
     * getData's success handler.
     */
    private UserEntity user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify);
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivHeader = (CircleImageView) findViewById(R.id.iv_smHeader);
        etMail = (TextView) findViewById(R.id.et_mail);
        tvUserName = (TextView) findViewById(R.id.tv_username);
        tvName = (TextView) findViewById(R.id.tv_name);
        Intent intent = getIntent();
        // This branch dereferences user at once, so the intent must carry a UserEntity under
        // "data".
        if (null != intent) {
            user = (UserEntity) intent.getSerializableExtra("data");
            tvName.setText(user.getName());
            tvUserName.setText(user.getUserName());
            String email = user.getEmail();
            if (StringUtil.isEmpty(email)) {
                email = "暂无邮箱";
            }
            etMail.setText(email);
            MyHttps.getInstance().loadBitmap(ivHeader, user.getPhoto(), R.mipmap.default_head, R.mipmap.default_head);
        }else {
            getData();
        }

    }

    /**
     * Requests userInfo for the current user and parses the response's string form as a JSON
     * object. It reads loginName, name, tel, email and photo with optString, so a missing key
     * becomes an empty string. The photo path is prefixed with MyHttps's image base URL before
     * loading. Results are written into the existing user object, and failure or error leave the
     * screen unchanged.
     */
    private void getData(){
        Map<String,String> map = new HashMap<>();
        map.put("userId",MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().userInfo(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                try {
                    JSONObject json = new JSONObject(data.toString());
                    String userName = json.optString("loginName");
                    String name = json.optString("name");
                    String tel = json.optString("tel");
                    String email = json.optString("email");
                    String picUrl = json.optString("photo");
                    user.setEmail(email);
                    user.setName(name);
                    user.setPhoto(MyHttps.getInstance().getImgUrl()+picUrl);
                    user.setTel(tel);
                    user.setUserName(userName);

                    tvName.setText(name);
                    // The placeholder changes only the displayed text; user keeps the empty email
                    // value.
                    if (StringUtil.isEmpty(email))
                    email ="暂无邮箱";
                    tvUserName.setText(userName);
                    etMail.setText(email);
                    MyHttps.getInstance().loadBitmap(ivHeader, user.getPhoto(), R.mipmap.default_head, R.mipmap.default_head);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object data, String message) {

            }

            @Override
            public void Error(String message) {

            }
        }, null, false);
    }
}
