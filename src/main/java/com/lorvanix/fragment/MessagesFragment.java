/*
 * Shows a paged list of chat histories with pull-to-refresh, load-more scrolling, and block and
 * delete actions on each row. onCreateView must run first because it binds the views and creates
 * the adapter. onResume registers for chat-update broadcasts and loads page 0, and onPause
 * unregisters. GetChatsTask fetches a page in the background and fills the adapter on the main
 * thread, with every instance sharing mPage. The block and delete tasks call the server, delete
 * the chat's local Realm messages on success, then reload page 0 while mScreenResumed is true.
 */
package com.lorvanix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.handmark.pulltorefresh.library.LoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.activity.ChatActivity;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.adapter.ChatHistoryAdapter;
import com.lorvanix.db.RealmHelper;
import com.lorvanix.model.BasicResponse;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.util.WebUtil;

import io.realm.Realm;

import java.util.ArrayList;

public class MessagesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These view fields are filled by ButterKnife.inject in onCreateView and stay null until then.
     */
    @InjectView(R.id.messagesList)
    PullToRefreshListView vListView;
    @InjectView(R.id.messagesProgress)
    ProgressBar vProgressBar;
    @InjectView(R.id.layoutSadIcon)
    View vLayoutSadIcon;

    private ChatHistoryAdapter myAdapter;

    /**
     * This is the last page requested, where 0 is the first page. Load-more increments it and
     * refresh resets it, and it is shared by every running GetChatsTask.
     */
    private int mPage = 0;
    /**
     * This flag is set in onResume and cleared only in onDestroy, so it stays true while the
     * fragment is paused. Tasks that finish after onDestroy skip all view updates.
     */
    private boolean mScreenResumed = false;

    // Event handlers.
    private PullToRefreshBase.OnRefreshListener<ListView> myOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        // Pull to refresh was executed.
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Passing false reloads from page 0 and replaces the adapter contents.
            new GetChatsTask(getActivity()).execute(false);
        }
    };

    private LoadMoreListView.OnLoadMoreListener myOnLoadMoreListener = new LoadMoreListView.OnLoadMoreListener() {
        // Infinite scroll was executed.
        @Override
        public void onLoadMore() {
            // Passing true asks for the page after mPage and appends it to the list.
            new GetChatsTask(getActivity()).execute(true);
        }
    };

    private BroadcastReceiver myLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CHATS_UPDATED")) {
                // A missing count defaults to 0, so a broadcast without this extra triggers no
                // reload.
                int count = intent.getIntExtra("new_chat_count_key", 0);
                if (count > 0) {
                    // Refresh Chats History.
                    new GetChatsTask(getActivity()).execute(false);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int wrongPosition, long l) {
            // The position passed in is ignored. The adapter index comes from the Integer tag
            // stored on the row view under pulltorefresh_item_position_key, so every row must
            // carry that tag.
            int position = (Integer)view.getTag(R.id.pulltorefresh_item_position_key);

            ChatHistory item = myAdapter.getItem(position);
            Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
            chatIntent.putExtra("postId", item.getPostId());
            chatIntent.putExtra("history", item);
            startActivity(chatIntent);
        }
    };

    // Fragment lifecycle event handlers.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewChats = inflater.inflate(R.layout.fragment_messages, container, false);
        // Injection must come before the listeners and the adapter are attached, because the view
        // fields are null until it runs.
        ButterKnife.inject(this, viewChats);

        goToAnotherFragment();

        vListView.setOnRefreshListener(myOnRefreshListener);
        ((LoadMoreListView)vListView.getRefreshableView()).setOnLoadMoreListener(myOnLoadMoreListener);

        // The fragment is handed to the adapter as its click listener. onClick expects each block
        // and delete view to carry its ChatHistory as the tag.
        myAdapter = new ChatHistoryAdapter(getActivity(), this);
        vListView.setOnItemClickListener(myOnItemClickListener);
        vListView.setAdapter(myAdapter);

        return viewChats;
    }

    @Override
    public void onResume() {
        super.onResume();
        mScreenResumed = true;

        // Subscribe for chat-related events.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is registered on each resume and removed on each pause, so updates arrive
        // only while the fragment is in the foreground.
        broadcastManager.registerReceiver(myLocalBroadcastReceiver, new IntentFilter("CHATS_UPDATED"));

        // Every resume reloads page 0, which also resets paging.
        new GetChatsTask(getActivity()).execute(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribe from chat-related events.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(myLocalBroadcastReceiver);
    }

    public void scrollContentToTop() {
        // Before onCreateView has bound the list, this call does nothing.
        if (vListView != null) {
            vListView.getRefreshableView().smoothScrollToPosition(0);
        }
    }

    @Override
    public void onDestroy() {
        mScreenResumed = false;
        super.onDestroy();
    }

    // View.OnClickListener event handler.
    @Override
    public void onClick(View v) {
        // The tag is cast before the id is checked, so any view routed here must carry a
        // ChatHistory tag. Ids other than the two buttons are ignored.
        ChatHistory item = (ChatHistory)v.getTag();

        switch (v.getId()) {
            case R.id.tv_chat_history_block:
                // Block chat.
                new BlockChatWithUserTask(getActivity()).execute(
                        item.getHistoryId(), item.getPostId(), item.getPostUserId());
                break;
            case R.id.tv_chat_history_delete:
                // Delete chat.
                new DeleteChatHistoryTask(getActivity()).execute(
                        item.getHistoryId(), item.getPostId());
                break;
        }
    }

    /**
     * The arguments are the history id, the post id and the user id, in that order. onPostExecute
     * needs the history id saved in myArgs.
     */
    private class BlockChatWithUserTask extends AsyncTask<String, Void, Boolean> {
        private Context myContext;
        private String[] myArgs;

        private BlockChatWithUserTask(Context context) {
            this.myContext = context;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            this.myArgs = args;
            // Args: String history_id, String post_id, String user_id.
            WebUtil.RequestResult<BasicResponse> result = WebUtil.blockChatWithUserRequest(args[0], args[1], args[2]);
            // The task succeeds only when no exception was recorded and the server response
            // reports success. The exception check comes first, so getResult is not read after a
            // failure.
            return !result.haveException() && result.getResult().isSuccess();
        }

        @Override
        protected void onPostExecute(Boolean blocked) {
            // Delete all messages from current chat history.
            // history id is arg[0].
            Realm realm = Realm.getInstance(myContext);
            // Local messages are deleted on the main thread after the request returns, only if
            // the server blocked the chat.
            if (blocked) {
                RealmHelper.deleteChatMessages(realm, myArgs[0]);
            }
            realm.close();

            // The first page is reloaded whether or not the block succeeded.
            if (mScreenResumed) {
                // Refresh Messages fragment.
                new GetChatsTask(myContext).execute(false);
            }
        }
    }

    /**
     * An argument of true loads the next page and appends it, while false reloads page 0 and
     * replaces the list.
     */
    private class GetChatsTask extends AsyncTask<Boolean, Void, WebUtil.RequestResult<ArrayList<ChatHistory>>> {
        private Context myContext;
        // The page this task asks for, and the page before it, kept for onPostExecute.
        private int myPage;
        private int myPreviousPage;

        private GetChatsTask(Context context) {
            this.myContext = context;
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<ChatHistory>> doInBackground(Boolean... loadmoreFlag) {
            // For example, with mPage at 2, a load-more sets myPreviousPage to 2 and both mPage
            // and myPage to 3. If that request fails while mPage is still 3, onPostExecute sets
            // mPage back to 2.
            myPreviousPage = mPage;
            if (loadmoreFlag[0]) {
                // The page changes before the request is sent and is rolled back if it fails.
                // onPostExecute reads this task's own page to choose between replace and append.
                mPage++;
            } else {
                mPage = 0;
            }
            myPage = mPage;
            // Request current page.
            return WebUtil.getChatHistoryRequest(myPage);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<ChatHistory>> historyResponse) {
            // Update the UI.
            if (mScreenResumed) {
                // The progress bar is hidden after any result, success or failure.
                vProgressBar.setVisibility(View.GONE);

                if (historyResponse.resultOk()) {
                    ChatHistory.patchChatHistories(historyResponse.getResult());

                    // Calculate new messages count.
                    int newMessages = 0;
                    for (int i = 0; i < historyResponse.getResult().size(); i++) {
                        // A row counts as new when getNewMsg1 is any string other than "0". Only
                        // rows of this page are counted.
                        if (!historyResponse.getResult().get(i).getNewMsg1().equals("0")) {
                            newMessages++;
                        }
                    }

                    // The tab indicator is updated only from a first-page load. Later pages append
                    // rows without changing it.
                    if (myPage == 0) {
                        // Update new messages count indicator.
                        ((MainActivity)getActivity()).updateMessagesTabIndicator(newMessages);
                        // First page was loaded.
                        myAdapter.setAll(historyResponse.getResult());
                        vListView.onRefreshComplete();
                    } else {
                        // On next pages.
                        myAdapter.addAll(historyResponse.getResult());
                        ((LoadMoreListView)vListView.getRefreshableView()).onLoadMoreComplete();
                    }
                } else {
                    // A failed page is asked for again by the next refresh or scroll.
                    if (mPage == myPage) {
                        mPage = myPreviousPage;
                    }
                    // The completion callback runs on failure too, so the refresh or load-more
                    // indicator always stops.
                    if (myPage == 0) {
                        vListView.onRefreshComplete();
                    } else {
                        ((LoadMoreListView)vListView.getRefreshableView()).onLoadMoreComplete();
                    }
                }

                // Handle "No results" case.
                if (myAdapter.getCount() > 0) {
                    vLayoutSadIcon.setVisibility(View.GONE);
                } else {
                    vLayoutSadIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The arguments are the history id and the post id. The flow matches BlockChatWithUserTask
     * apart from the server call.
     */
    private class DeleteChatHistoryTask extends AsyncTask<String, Void, Boolean> {
        private String[] myArgs;
        private Context myContext;

        public DeleteChatHistoryTask(Context context) {
            this.myContext = context;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            myArgs = args;
            // Args: String history_id, String post_id.
            WebUtil.RequestResult<BasicResponse> result = WebUtil.deleteChatHistoryRequest(args[0], args[1]);
            // The result is judged the same way as for a block: no recorded exception and a
            // success flag in the response.
            return !result.haveException() && result.getResult().isSuccess();
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            // Delete all messages from current chat history.
            // history id is arg[0].
            Realm realm = Realm.getInstance(myContext);
            // The history id is args[0], and its messages are kept if the server did not delete
            // the chat. The Realm instance is closed right after the delete.
            if (deleted) {
                RealmHelper.deleteChatMessages(realm, myArgs[0]);
            }
            realm.close();

            // The first page is reloaded whether or not the delete succeeded.
            if (mScreenResumed) {
                // Refresh Messages fragment.
                new GetChatsTask(myContext).execute(false);
            }
        }
    }

}
