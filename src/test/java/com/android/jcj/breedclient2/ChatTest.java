/*
 * Robolectric tests that drive the customer's chat flows end to end. A product detail screen's
 * title button opens a chat-kit conversation with dealer 201, and a second AVIMClient, logged in
 * under that dealer id, reads the question and answers it; the chat screen must show each message
 * as its last bubble. Other tests cover refusals that leave the button clickable, the personal
 * tab's conversation entry and its badge, conversation rows (a tap clears unread, a long press
 * deletes), and ChatActivity opened directly. Each message text ends in System.nanoTime(), so a
 * message left by an earlier run can't satisfy a wait.
 */
package com.android.jcj.breedclient2;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.ChatActivity;
import com.android.jcj.breedclient2.activitys.GoodsDetailActivity;
import com.android.jcj.breedclient2.activitys.PersonalActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.entitys.CartEntity;
import com.entitys.LeanchatUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.utils.LCIMConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Chat with the dealer, the conversation list and its dot, the chat screen. */
public class ChatTest extends AppTestBase {

    /**
     * Peer id that the detail screen's chat intent must carry; the tests also open an AVIMClient
     * under it to play the dealer's side.
     */
    private static final String DEALER_ID = "201";

    @Test
    public void chatWithDealerFromProductDetail() {
        login(CUSTOMER, PASSWORD);
        Activity goods = openProduct();
        click(goods, R.id.views_title_right);
        // nextStarted takes the intent the detail screen launched, and follow then builds that
        // activity, so the chat screen exists only after this pair.
        Intent open = nextStarted(goods);
        assertEquals(LCIMConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(DEALER_ID, open.getStringExtra(LCIMConstants.PEER_ID));
        Activity chat = follow(open);
        // The app's logged-in USER_ID must also be the chat kit's current user, or the
        // conversation would open under another id.
        assertEquals(MyApplication.USER_ID, LCChatKit.getInstance().getCurrentUserId());

        String question = "有货吗 " + System.nanoTime();
        say(chat, question);
        waitShown(chat, question);

        // the dealer answers in that conversation
        String id = LCIMConversationItemCache.getInstance().getSortedConversationList().get(0);
        // The id comes from the first entry of the sorted conversation cache, which this test
        // takes to be the conversation just written to.
        AVIMClient dealer = AVIMClient.getInstance(DEALER_ID);
        // Opened with no callback; the assert then reads the conversation's last message to prove
        // the question reached the dealer's side.
        dealer.open(null);
        assertEquals(question, dealer.getConversation(id).getLastMessage().getContent());
        String answer = "有的 " + System.nanoTime();
        // Sent with no callback; waitShown polls the customer's screen until the answer is its
        // last bubble.
        dealer.getConversation(id).sendMessage(message(answer), null);
        waitShown(chat, answer);
    }

    @Test
    public void dealerChatRefusedOrUnavailable() {
        login(CUSTOMER, PASSWORD);
        Activity goods = openProduct();
        // Kept so clickability can be checked after each failed attempt.
        View service = goods.findViewById(R.id.views_title_right);

        // the second company (as the home spinner sets it) has no dealer: the server's message
        MyApplication.USER_ID = "102";
        // With the company id set above, the server reports no dealer; the toast text is checked,
        // and assertNoScreen shows no chat screen was started.
        click(goods, R.id.views_title_right);
        waitToast("暂无可联系的经销商");
        assertNoScreen(goods);
        // The button must work again after a refusal, rather than stay disabled by the click.
        assertTrue(service.isClickable());

        // logged out of chat and no user: opening fails, the error is shown, the button works again
        ((MyApplication) goods.getApplication()).quitChat();
        MyApplication.USER_ID = "";
        click(goods, R.id.views_title_right);
        // Polled because the chat kit's failure arrives asynchronously as a toast; contains()
        // allows extra text around the kit's message.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String t = ShadowToast.getTextOfLatestToast();
                return t != null && t.contains("userId is empty");
            }
        });
        assertTrue(service.isClickable());
        assertNoScreen(goods);

        // the personal tab's chat entry stays inert while chat can't open
        PersonalActivity personal = start(PersonalActivity.class);
        // Runs work queued on the main looper so the entry's state is settled before it is
        // checked.
        idle();
        assertFalse(personal.findViewById(R.id.rl_msg).isClickable());
    }

    @Test
    public void conversationListShowsOpensAndDeletes() {
        login(CUSTOMER, PASSWORD);
        final PersonalActivity personal = start(PersonalActivity.class);
        final View entry = personal.findViewById(R.id.rl_msg);
        // The entry becomes clickable once chat can open, so the dealer writes only after the
        // customer's side is ready.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return entry.isClickable();
            }
        });

        // the dealer writes while the customer is on the personal tab: the entry gets a dot
        final String text = "新料到货 " + System.nanoTime();
        AVIMClient dealer = AVIMClient.getInstance(DEALER_ID);
        dealer.open(null);
        // The customer is the conversation's only other member; the message is sent from the
        // creation callback, so it goes out only once the conversation exists.
        dealer.createConversation(Collections.singletonList(MyApplication.USER_ID),
                new AVIMConversationCreatedCallback() {
                    @Override
                    public void done(AVIMConversation conversation, AVIMException e) {
                        conversation.sendMessage(message(text), null);
                    }
                });
        // Polls until badge() returns -1 for tv_conversation; after the tap below, the same call
        // must return 0, so the tap is what clears it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge(personal.getWindow().getDecorView(), R.id.tv_conversation) == -1;
            }
        });

        click(personal, R.id.rl_msg);
        assertEquals(0, badge(personal.getWindow().getDecorView(), R.id.tv_conversation));
        // The started intent is the conversation list screen.
        Activity list = follow(nextStarted(personal));
        // rows() idles and lays out again on each call, so every read below sees the adapter's
        // current children.
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.fragment_conversation_srl_view);
        assertTrue(rowText(rows(rows).get(0)).contains(text));
        // rowText puts the unread count last, so "|1" means exactly the one dealer message is
        // unread.
        assertTrue(rowText(rows(rows).get(0)).endsWith("|1"));

        // a tap opens the conversation; reading it clears the row's unread count
        assertTrue(rows(rows).get(0).performClick());
        Intent open = nextStarted(list);
        assertEquals(LCIMConversationActivity.class.getName(), open.getComponent().getClassName());
        Activity chat = follow(open);
        waitShown(chat, text);
        // Reading the conversation clears the count asynchronously, so the row is polled until it
        // no longer ends in "|1".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !rowText(rows(rows).get(0)).endsWith("|1");
            }
        });

        // a long press removes the row
        int before = rows(rows).size();
        assertTrue(rows(rows).get(0).performLongClick());
        idle();
        assertEquals(before - 1, rows(rows).size());
        // No remaining row may carry the text, so the row removed was the dealer's conversation
        // and not another.
        for (View row : rows(rows)) {
            assertFalse(rowText(row).contains(text));
        }
    }

    @Test
    public void chatScreenLogsInAndOpensChat() {
        // Started with a bare intent and no login call; the screen must log in and open chat by
        // itself.
        ChatActivity screen = start(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        Intent open = nextStarted(screen);
        assertEquals(LCIMConversationActivity.class.getName(), open.getComponent().getClassName());
        // ChatActivity opens chat with the peer id "demo_peer".
        assertEquals("demo_peer", open.getStringExtra(LCIMConstants.PEER_ID));
        // The screen finishes after launching chat, so the chat screen is the only one left.
        assertTrue(screen.isFinishing());
        assertEquals(LeanchatUser.getCurrentUserId(), LCChatKit.getInstance().getCurrentUserId());

        Activity chat = follow(open);
        String text = "你好 " + System.nanoTime();
        say(chat, text);
        waitShown(chat, text);
    }

    // ------------------------------------------------------------------ helpers

    /** Product 3001's detail screen, with the extras the home list gives it. */
    private static Activity openProduct() {
        // Builds the product as a CartEntity under the extra "data", the key GoodsDetailActivity
        // reads it from.
        CartEntity product = new CartEntity();
        product.setProductId("3001");
        product.setProductName("华农育肥1号");
        product.setSellerId("11");
        product.setSellerName("华农饲料有限公司");
        product.setProductPrice(2800.0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class);
        intent.putExtra("data", product);
        return start(GoodsDetailActivity.class, intent);
    }

    /** No screen was started (permission requests aside). */
    private static void assertNoScreen(Activity a) {
        // Drains every intent started so far; each must have no component, so an implicit intent
        // passes but any explicit screen fails the test.
        for (Intent i = Shadows.shadowOf(a).getNextStartedActivity(); i != null;
             i = Shadows.shadowOf(a).getNextStartedActivity()) {
            assertNull(i.getComponent());
        }
    }

    private static AVIMMessage message(String text) {
        AVIMMessage m = new AVIMMessage();
        m.setContent(text);
        return m;
    }

    private static void idle() {
        // Runs every task queued on the main looper now, instead of waiting for real time.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types into the chat screen's box and taps send once the conversation is shown. */
    private static void say(Activity chat, String text) {
        // The first Button in the window is taken as send; typing waits until it is enabled, so
        // the text isn't sent before the conversation loads.
        final Button send = find(chat.getWindow().getDecorView(), Button.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return send.isEnabled();
            }
        });
        find(chat.getWindow().getDecorView(), EditText.class).setText(text);
        assertTrue(send.performClick());
    }

    /** Waits until the chat screen's last message bubble shows text. */
    private static void waitShown(final Activity chat, final String text) {
        final ListView lv = find(chat.getWindow().getDecorView(), ListView.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int n = lv.getAdapter().getCount();
                // Guards the empty list, where getView(n - 1) would ask for position -1.
                if (n == 0) {
                    return false;
                }
                // getView with a null convertView builds a fresh row; its second child is read as
                // the bubble's text.
                ViewGroup row = (ViewGroup) lv.getAdapter().getView(n - 1, null, lv);
                return text.equals(((TextView) row.getChildAt(1)).getText().toString());
            }
        });
    }

    private static List<View> rows(RecyclerView rv) {
        // A RecyclerView attaches children only on layout, so rows() idles and then lays it out at
        // 480×1600; rows past that height are not returned.
        idle();
        layout(rv, 480, 1600);
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(rv.getChildAt(i));
        }
        return out;
    }

    /** The visible texts of a row joined with "|" (name|last message|time|unread). */
    private static String rowText(View row) {
        List<TextView> all = new ArrayList<TextView>();
        collect(row, TextView.class, all);
        StringBuilder sb = new StringBuilder();
        for (TextView t : all) {
            if (t.getVisibility() == View.VISIBLE) {
                // Hidden TextViews are skipped and the separator is added only after the first
                // text; e.g. texts A, B (gone), C give "A|C".
                sb.append(sb.length() == 0 ? "" : "|").append(t.getText());
            }
        }
        return sb.toString();
    }
}
