/*
 * Collects a title, a contact phone and a problem description from three text fields and sends
 * them, with the user id, as one request through MyHttps. The submit tap checks the fields in
 * order and stops at the first empty one, so only one prompt is shown per tap. On Success the
 * screen sets RESULT_OK and closes, so a caller that started it for a result can tell a question
 * was added. On Failure or Error it stays open with the message shown, and the typed text is kept
 * for another try.
 */
package com.android.jcj.breedclient2.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/*
 *我有疑问：提交一个问题（标题、联系电话、问题描述），成功后返回 RESULT_OK 让问题列表刷新
 */
public class SubmitAdviceActivity extends BaseActivity {
    private TitleView titleView;
    private EditText etTitle, etPhone, etContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_advice);
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        // The back arrow only finishes and sets no result, so a caller waiting for a result gets
        // Android's default RESULT_CANCELED.
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        etTitle = (EditText) findViewById(R.id.et_title);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etContent = (EditText) findViewById(R.id.et_content);

        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so surrounding spaces are not sent, and a field holding only spaces
                // becomes an empty string before the check below.
                String title = etTitle.getText().toString().trim();
                String phone = etPhone.getText().toString().trim();
                String content = etContent.getText().toString().trim();
                // The checks run title, then phone, then content. With both title and phone empty,
                // only the title prompt shows and nothing is sent.
                if (StringUtil.isEmpty(title)) {
                    UIHelper.showToastAsCenter(SubmitAdviceActivity.this, "请填写标题");
                    return;
                }
                if (StringUtil.isEmpty(phone)) {
                    UIHelper.showToastAsCenter(SubmitAdviceActivity.this, "请填写联系电话");
                    return;
                }
                if (StringUtil.isEmpty(content)) {
                    UIHelper.showToastAsCenter(SubmitAdviceActivity.this, "请填写问题描述");
                    return;
                }
                sendData(title, phone, content);
            }
        });
    }

    /**
     * The keys are those AdviceListActivity sends (cusId) and reads back from comProblemList
     * (title, content, phone), so the new question shows up in the list after the reload.
     */
    private void sendData(String title, String phone, String content) {
        Map<String, String> map = new HashMap<>();
        // The static user id is sent as it stands, with no check here.
        map.put("cusId", MyApplication.USER_ID);
        map.put("title", title);
        map.put("phone", phone);
        map.put("content", content);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().comProblemInsert(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                // Data may be null or turn into an empty string. Either way the fixed success text
                // is shown; otherwise the server's own text is.
                String text = data == null ? "" : data.toString();
                UIHelper.showToastAsCenter(SubmitAdviceActivity.this, StringUtil.isEmpty(text) ? "提交成功" : text);
                // Set before finish so the result is delivered along with the close.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void Failure(Object data, String message) {
                // Failure and Error both just show the message; the screen stays open and no
                // result is set.
                UIHelper.showToastAsCenter(SubmitAdviceActivity.this, message);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(SubmitAdviceActivity.this, message);
            }
        }, MyApplication.getLoadingContent(SubmitAdviceActivity.this), true);
    }
}
