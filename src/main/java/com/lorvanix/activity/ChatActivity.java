package com.lorvanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvanix.R;
import com.lorvanix.adapter.ChatsAdapter;
import com.lorvanix.async.GetPostTask;
import com.lorvanix.component.ChatBlockedException;
import com.lorvanix.db.RealmHelper;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.Post;
import com.lorvanix.model.realm.ChatMessage;
import com.lorvanix.service.FetchChatMessagesIntentService;
import com.lorvanix.util.WebUtil;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Private chat about a post between the logged user (user 1 of the patched history) and one other
 * user. Shows the messages cached in Realm, with a date header before each day, polls for new ones
 * while it is shown and sends the user's messages.
 * <p/>
 * Started with "history" and either "postId" (from the chat list or a notification) or "post" and
 * "EXTRA_BACKSTACK_HAS_POST_DETAILS" (from the post's details screen).
 */
public class ChatActivity extends BaseLorvanixActivity {

    private ChatHistory history;
    private String postId;
    /**
     * True when the post's details screen is right below this one, so showing the post only
     * needs going back.
     */
    private boolean backstackHasPostDetails;

    private Realm realm;
    private ChatsAdapter adapter;
    private ListView chatListView;
    private EditText messageEditText;
    private View sendView;
    private SendMessageTask sendMessageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        history = (ChatHistory) getIntent().getSerializableExtra("history");
        postId = getIntent().getStringExtra("postId");
        if (postId == null) {
            postId = ((Post) getIntent().getSerializableExtra("post")).getPostId();
        }
        backstackHasPostDetails = getIntent().getBooleanExtra("EXTRA_BACKSTACK_HAS_POST_DETAILS", false);

        // Closed in onDestroy. The shown messages belong to this instance.
        realm = Realm.getInstance(this);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The other user is named like in the chat list: the post's author is "Author".
        TextView chatTitleTextView = (TextView) findViewById(R.id.chatTitleTextView);
        if (history.getUserId2().equals(history.getPostUserId())) {
            chatTitleTextView.setText("Author");
        } else {
            chatTitleTextView.setText(history.getUserMadeupName2());
        }

        findViewById(R.id.viewPostTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backstackHasPostDetails) {
                    finish();
                } else {
                    new GetPostTask(ChatActivity.this).execute(postId);
                }
            }
        });

        chatListView = (ListView) findViewById(R.id.chatListView);
        adapter = new ChatsAdapter(this, history);
        chatListView.setAdapter(adapter);

        messageEditText = (EditText) findViewById(R.id.messageEditText);
        sendView = findViewById(R.id.sendTextView);
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showMessages();

        LocalBroadcastManager.getInstance(this).registerReceiver(newMessagesReceiver, new IntentFilter("NEW_CHAT_MESSAGES"));

        // The service polls this chat until onPause stops it.
        Intent fetchIntent = new Intent(this, FetchChatMessagesIntentService.class);
        fetchIntent.putExtra("args", new String[]{history.getHistoryId(), postId, history.getUserId1(), history.getUserId2()});
        startService(fetchIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopService(new Intent(this, FetchChatMessagesIntentService.class));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessagesReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A send still running must not touch the closed realm.
        if (sendMessageTask != null) {
            sendMessageTask.cancel(true);
            sendMessageTask = null;
        }
        realm.close();
    }

    /**
     * The post id of this chat; a push for the same post is not shown while the chat is open.
     */
    public String getChatHistoryPostId() {
        return postId;
    }

    /**
     * Tells the user that the chat was blocked.
     *
     * @param onOkListener run when the user confirms; null just closes the alert.
     */
    public static void showBlockedChatAlert(Activity activity, DialogInterface.OnClickListener onOkListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.lorvanix)
                .setMessage(R.string.chat_blocked_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onOkListener)
                .show();
    }

    /**
     * Reloads the cached messages of this chat, oldest first, and scrolls to the newest.
     */
    private void showMessages() {
        adapter.setAll(withDateHeaders(RealmHelper.getChatMessages(realm, history.getHistoryId())));
        chatListView.setSelection(adapter.getCount() - 1);
    }

    /**
     * Puts a fake message before the first message of each day. ChatsAdapter shows a fake
     * message's msgDate as the header text, so it holds the formatted day.
     */
    private List<ChatMessage> withDateHeaders(List<ChatMessage> messages) {
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.LONG);
        List<ChatMessage> rows = new ArrayList<>();
        String lastDay = null;
        for (ChatMessage message : messages) {
            // msgDate is in epoch seconds.
            String day = dayFormat.format(new Date(Long.parseLong(message.getMsgDate()) * 1000L));
            if (!day.equals(lastDay)) {
                ChatMessage header = new ChatMessage();
                header.setFakeMessage(true);
                header.setMsgDate(day);
                rows.add(header);
                lastDay = day;
            }
            rows.add(message);
        }
        return rows;
    }

    private void sendMessage() {
        String text = messageEditText.getText().toString().trim();
        if (text.isEmpty() || sendMessageTask != null) {
            return;
        }
        sendMessageTask = new SendMessageTask();
        sendMessageTask.execute(text);
    }

    private BroadcastReceiver newMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra holds the id of the chat that got the messages.
            if (history.getHistoryId().equals(intent.getStringExtra("NEW_CHAT_MESSAGES"))) {
                showMessages();
            }
        }
    };

    private class SendMessageTask extends AsyncTask<String, Void, WebUtil.RequestResult<ChatMessage>> {

        @Override
        protected void onPreExecute() {
            sendView.setEnabled(false);
        }

        @Override
        protected WebUtil.RequestResult<ChatMessage> doInBackground(String... params) {
            return WebUtil.sendChatMessageRequest(history.getHistoryId(), postId, history.getUserId1(), history.getUserId2(), params[0]);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ChatMessage> result) {
            sendMessageTask = null;
            sendView.setEnabled(true);

            if (result.resultOk()) {
                messageEditText.setText("");
                // The polling skips the user's own messages, so the sent one is cached here.
                RealmHelper.addChatMessage(realm, result.getResult());
                showMessages();
            } else if (result.getException() instanceof ChatBlockedException) {
                RealmHelper.deleteChatMessages(realm, history.getHistoryId());
                showBlockedChatAlert(ChatActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                Toast.makeText(ChatActivity.this, R.string.chat_message_not_sent_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
