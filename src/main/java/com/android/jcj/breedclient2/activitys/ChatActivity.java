/*
 * Logs in a fixed account in the background as soon as the screen is created. It then opens the
 * LeanCloud ChatKit messaging client for that user, jumps straight into a conversation screen and
 * closes itself. A button also opens a conversation with whatever peer id is typed into the text
 * field. Both login callbacks pass their error through filterException, which shows the error as a
 * toast and stops the chain.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.entitys.LeanchatUser;

public class ChatActivity extends BaseActivity {
    private EditText editText;
    private String peerId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        editText = (EditText) findViewById(R.id.et_content);
        peerId = getIntent().getStringExtra(LCIMConstants.PEER_ID);

        // Opens a conversation using the typed text exactly as entered as the peer id.
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = editText.getText().toString();
                Intent intent = new Intent(ChatActivity.this, LCIMConversationActivity.class);
                intent.putExtra(LCIMConstants.PEER_ID, name);
                startActivity(intent);
            }
        });
        login();
    }

    /**
     * This is the first of two steps. imLogin reads the current user id, so it is called only from
     * this success branch.
     */
    private void login() {
        LeanchatUser.logInInBackground("demo_user", "YOUR_PASSWORD", new LogInCallback<LeanchatUser>() {
            @Override
            public void done(LeanchatUser avUser, AVException e) {
                if (filterException(e)) {
                    imLogin("demo_peer");
                }
            }
        }, LeanchatUser.class);
    }


    /**
     * Opens the ChatKit client as the current user, then replaces this screen with a conversation
     * with name. Calling finish() means back navigation does not return here.
     */
    public void imLogin(final String name) {
        LCChatKit.getInstance().open(LeanchatUser.getCurrentUserId(), new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {

                if (filterException(e)) {
                    Intent intent = new Intent(ChatActivity.this, LCIMConversationActivity.class);
                    intent.putExtra(LCIMConstants.PEER_ID, name);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }


    /**
     * Returns true when e is null, so callers go on only on success. Otherwise it prints the stack
     * trace, shows the message as a toast and returns false.
     */
    protected boolean filterException(Exception e) {
        if (e != null) {
            e.printStackTrace();
            toast(e.getMessage());
            return false;
        } else {
            return true;
        }
    }

    protected void toast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }
}
