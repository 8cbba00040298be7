/*
 * MainActivity hosts a five-tab screen built on a ReclickableTabHost, with the tabs home, search,
 * write, messages and activity. Tab changes and re-clicks remove any fragment tagged as a place or
 * hashtag detail view, clear the matching field on the covered tab's BaseFragment, and keep the
 * static currentTab index in step. Selecting the write tab does not stay on it; it launches
 * WriteActivity for a result instead. Intents flagged as notifications fetch a post or chat info
 * on AsyncTasks and then open PostDetailsActivity or ChatActivity. At creation it checks Google
 * Play Services and, if they are present, fetches a GCM token, sends it to the server and stores
 * it. While the activity is resumed, a local broadcast receiver updates the badge counts on the
 * messages and activity tabs.
 */
package com.lorvanix.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lorvanix.R;
import com.lorvanix.component.ChatBlockedException;
import com.lorvanix.component.ReclickableTabHost;
import com.lorvanix.db.RealmHelper;
import com.lorvanix.fragment.ActivityFragment;
import com.lorvanix.fragment.BaseFragment;
import com.lorvanix.fragment.HashTagsSearchFragment;
import com.lorvanix.fragment.HashtagsDetailsFragment;
import com.lorvanix.fragment.HomeFragment;
import com.lorvanix.fragment.MessagesFragment;
import com.lorvanix.fragment.PlaceFragment;
import com.lorvanix.fragment.WriteFragment;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.Place;
import com.lorvanix.model.Post;
import com.lorvanix.service.GetNotificationsIntentService;
import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import io.realm.Realm;

import java.io.IOException;

public class MainActivity extends BaseLorvanixFragmentActivity {

    /**
     * Bundle key under which mResolvingError survives recreation; onCreate reads it back.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Argument key that carries the Play Services error code into ErrorDialogFragment.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Request code that the error dialog hands to the resolution flow; onActivityResult clears
     * mResolvingError when this code returns.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Request code for the dialog shown by checkPlayServices; onActivityResult has no branch for
     * it, so its results go to the superclass.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Passed to InstanceID.getToken as the sender for the GCM token.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Saved in onSaveInstanceState, and reset to false when REQUEST_RESOLVE_ERROR returns or the
     * error dialog is dismissed.
     */
    private boolean mResolvingError = false;
    /**
     * Last Play Services dialog shown, kept so that checkPlayServices does not open a second one
     * while it is still visible.
     */
    private Dialog playServicesDialog;
    /**
     * Request code for WriteActivity; a RESULT_OK reply makes the home tab refresh.
     */
    public static final int REQUEST_POST = 3;
    /**
     * Static, so it outlives this instance, and a new MainActivity opens on the same tab. Values
     * follow the addTab order: 0 home, 1 search, 3 messages, 4 activity. The write tab's index 2
     * is never stored.
     */
    public static int currentTab = 0;
    private ReclickableTabHost mTabHost;
    private GoogleCloudMessaging gcm;
    /**
     * Written by the registration task on its worker thread.
     */
    private String regId;
    /**
     * Place from the PLACE_PARAM extra; copied into each BaseFragment as it attaches, and set to
     * null when a place fragment is closed.
     */
    private Place place;
    /**
     * Hashtag from the HASHTAG_PARAM extra, handled like place.
     */
    private String hashtag;
    /**
     * Results for this request code are ignored in onActivityResult.
     */
    private static final int OPEN_GPS_SETTINGS_REQUEST = 9001;
    /**
     * A cancelled result for this code finishes the activity.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private boolean mRequestingLocationUpdates = false;

    public ReclickableTabHost getTabHost() {
        return mTabHost;
    }

    public void setTabHost(ReclickableTabHost mTabHost) {
        this.mTabHost = mTabHost;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Both extras are read before any tab is added, because onAttachFragment copies them into
        // each tab fragment as it attaches.
        hashtag = getIntent().getStringExtra("HASHTAG_PARAM");
        place = (Place) getIntent().getSerializableExtra("PLACE_PARAM");
        final FragmentManager fragmentManager = getSupportFragmentManager();
        mTabHost = (ReclickableTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab; tab fragments are placed in the standard tabcontent
        // container.
        mTabHost.setup(this, fragmentManager, android.R.id.tabcontent);

        // The order of these calls fixes the indices used by currentTab, by the switches below and
        // by the badge methods (3 for messages, 4 for activity).
        addTab("home", HomeFragment.class, R.drawable.tab_icon_home);
        addTab("search", HashTagsSearchFragment.class, R.drawable.tab_icon_search);
        addTab("write", WriteFragment.class, R.drawable.post_feed);
        addTab("messages", MessagesFragment.class, R.drawable.tab_icon_messages);
        addTab("activity", ActivityFragment.class, R.drawable.tab_icon_activity);

        // The listener is registered only after this call, so restoring the saved tab does not run
        // the overlay cleanup.
        mTabHost.setCurrentTab(currentTab);
        init();


        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                Log.error("TAGTAGTAG", "" + tabId);
                GetNotificationsIntentService.startServiceIfNeeded(MainActivity.this);
                Fragment fragmentPlace = fragmentManager.findFragmentByTag(PlaceFragment.TAG);
                // currentTab still holds the tab being left, because it is updated only at the end
                // of this method. Example: moving from messages to home gives fragmentKey
                // "messages". For index 2 or any unknown value the key stays empty, so the lookup
                // below finds nothing.
                String fragmentKey = "";
                switch (currentTab) {
                    case 0:
                        fragmentKey = "home";
                        break;
                    case 1:
                        fragmentKey = "search";
                        break;
                    case 3:
                        fragmentKey = "messages";
                        break;
                    case 4:
                        fragmentKey = "activity";
                        break;
                    default:
                        break;
                }

                // When a place fragment is showing, it is removed. The tab fragment it covered
                // loses its place and is detached, so its view is rebuilt without the place when
                // it is attached again.
                if (fragmentPlace != null) {
                    place = null;
                    fragmentManager.beginTransaction().remove(fragmentPlace).commit();
                    Fragment coveredTabFragment = fragmentManager.findFragmentByTag(fragmentKey);
                    if (coveredTabFragment != null) {
                        ((BaseFragment) coveredTabFragment).place = null;
                        fragmentManager.beginTransaction().detach(coveredTabFragment).commit();
                    }
                }

                // Runs independently of the place check, so a single tab change can close both
                // overlays.
                Fragment fragmentHashTags = fragmentManager.findFragmentByTag(HashtagsDetailsFragment.TAG);
                if (fragmentHashTags != null) {
                    hashtag = null;
                    fragmentManager.beginTransaction().remove(fragmentHashTags).commit();
                    Fragment coveredTabFragment = fragmentManager.findFragmentByTag(fragmentKey);
                    if (coveredTabFragment != null) {
                        ((BaseFragment) coveredTabFragment).hashtag = null;
                        fragmentManager.beginTransaction().detach(coveredTabFragment).commit();
                    }
                }
                // Reselecting the previous tab moves the selection off write before WriteActivity
                // opens; the post result comes back through onActivityResult.
                if (mTabHost.getCurrentTabTag().equals("write")) {
                    mTabHost.setCurrentTab(currentTab);
                    Log.error("write");
                    Intent intent = new Intent(MainActivity.this, WriteActivity.class);
                    startActivityForResult(intent, MainActivity.REQUEST_POST);

                } else {

                    // Records the index of the newly shown tab; an unknown tag leaves currentTab
                    // unchanged.
                    switch (mTabHost.getCurrentTabTag()) {
                        case "home":
                            currentTab = 0;
                            break;
                        case "search":
                            currentTab = 1;
                            break;
                        case "messages":
                            currentTab = 3;
                            break;
                        case "activity":
                            currentTab = 4;
                            break;
                        default:
                            break;

                    }
                }
            }
        });


        // Re-selecting the current tab closes a place overlay if one is present, otherwise a
        // hashtag overlay, otherwise scrolls the tab's content to the top.
        mTabHost.setOnReClickListener(new ReclickableTabHost.OnReClickListener() {
            @Override
            public void onReClick(int currentTab) {
                // The listener's parameter shadows the static field, which is why the switch below
                // names MainActivity.currentTab explicitly.
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragmentPlace = fragmentManager.findFragmentByTag(PlaceFragment.TAG);
                Fragment fragmentHashTags = fragmentManager.findFragmentByTag(HashtagsDetailsFragment.TAG);
                String fragmentKey = "";
                switch (MainActivity.currentTab) {
                    case 0:
                        fragmentKey = "home";
                        break;
                    case 1:
                        fragmentKey = "search";
                        break;
                    case 3:
                        fragmentKey = "messages";
                        break;
                    case 4:
                        fragmentKey = "activity";
                        break;
                    default:
                        break;
                }
                // Unlike the tab-change path, a re-click closes only one overlay. The covered
                // fragment is detached and attached again at once, so its view is rebuilt in place
                // with the cleared field.
                if (fragmentPlace != null) {
                    place = null;
                    fragmentManager.beginTransaction().remove(fragmentPlace).commit();
                    Fragment coveredTabFragment = fragmentManager.findFragmentByTag(fragmentKey);
                    if (coveredTabFragment != null) {
                        ((BaseFragment) coveredTabFragment).place = null;
                        fragmentManager.beginTransaction().detach(coveredTabFragment).commit();
                        fragmentManager.beginTransaction().attach(coveredTabFragment).commit();
                    }
                } else if(fragmentHashTags != null){
                    hashtag = null;
                    fragmentManager.beginTransaction().remove(fragmentHashTags).commit();
                    Fragment coveredTabFragment = fragmentManager.findFragmentByTag(fragmentKey);
                    if (coveredTabFragment != null) {
                        ((BaseFragment) coveredTabFragment).hashtag = null;
                        fragmentManager.beginTransaction().detach(coveredTabFragment).commit();
                        fragmentManager.beginTransaction().attach(coveredTabFragment).commit();
                    }
                }
                else {
                    // Search has no case here, so re-clicking it with no overlay does nothing.
                    switch (mTabHost.getCurrentTabTag()) {
                        case "home":
                            HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
                            homeFragment.scrollContentToTop();
                            break;
                        case "messages":
                            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag("messages");
                            messagesFragment.scrollContentToTop();
                            break;
                        case "activity":
                            ActivityFragment activityFragment = (ActivityFragment) getSupportFragmentManager().findFragmentByTag("activity");
                            activityFragment.scrollContentToTop();
                            break;
                        default:
                            break;

                    }
                }
            }
        });

        // Falls back to false on a fresh start.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // The launching intent goes through the same notification handling as intents delivered
        // later, once: a recreated activity does not replay it.
        if (savedInstanceState == null) {
            // Notification extras on the launching intent take the same path as intents delivered
            // later.
            onNewIntent(getIntent());
        }

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            // Registration runs on every creation where Play Services are available, whether or
            // not an ID is already stored.
            registerInBackground();
        } else {
            Log.info("No valid Google Play Services APK found.");
        }

    }

    /**
     * Waits about 100 ms on a worker thread, then on the UI thread adds a HashtagsDetailsFragment
     * for the given hashtag over the tab content. It uses HashtagsDetailsFragment.TAG, the tag the
     * tab listeners look for.
     */
    private void maybeHashtagFragment(final FragmentManager fragmentManager, final String hashtag){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    //noop
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try{
                    fragmentManager.beginTransaction().add(android.R.id.tabcontent, HashtagsDetailsFragment.newInstance(hashtag), HashtagsDetailsFragment.TAG).commit();
                } catch(Exception e){

                }

            }
        }.execute();
    }

    /**
     * Play Services are checked again here but no registration starts. The receiver is registered
     * for both actions; the single unregisterReceiver call in onPause removes both registrations,
     * so badges update only between onResume and onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        init();
        checkPlayServices();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(myLocalBroadcastReceiver, new IntentFilter("NEW_NOTIFICATION"));
        broadcastManager.registerReceiver(myLocalBroadcastReceiver, new IntentFilter("CHATS_UPDATED"));
    }

    /**
     * Only logs the current tab index.
     */
    public void init() {
        Log.info("Tagtagtag", "current tab : " + currentTab);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Each BaseFragment receives the activity's place and hashtag at the moment it attaches,
        // so fragments attached after a field is cleared get null.
        if (fragment instanceof BaseFragment) {
            Log.error("AICI ", "ok");
            ((BaseFragment) fragment).place = place;
            ((BaseFragment) fragment).hashtag = hashtag;

        }
    }

    private void addTab(String tag, Class<?> fragment, int resId) {

        // Inflated without attaching to the widget, because the TabHost adds the view itself as
        // the tab indicator.
        View tabView = LayoutInflater.from(this).inflate(R.layout.tab_icon, mTabHost.getTabWidget(), false);
        // Only the write tab gets the gray background, setting it apart from the real tabs.
        if (fragment == WriteFragment.class) {
            tabView.setBackgroundColor(getResources().getColor(R.color.grayFragmentBg));
        }
        ImageView icon = (ImageView) tabView.findViewById(R.id.image);
        icon.setImageResource(resId);
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabView);
        // No arguments bundle is passed; tab fragments get their data through onAttachFragment
        // instead.
        mTabHost.addTab(spec, fragment, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any code not matched here goes to the superclass. REQUEST_CHECK_SETTINGS acts only when
        // cancelled and REQUEST_POST only on RESULT_OK; other results for those two codes fall
        // through to the superclass.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
        } else if (requestCode == OPEN_GPS_SETTINGS_REQUEST) {
            // Nothing to do when returning from the GPS settings
        } else if (requestCode == REQUEST_CHECK_SETTINGS
                && resultCode == RESULT_CANCELED) {
            finish();
        } else if (requestCode == REQUEST_POST && resultCode == RESULT_OK) {

            if (getTabHost().getCurrentTabTag() == "home") {

                HomeFragment homefragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
                // Asks the home fragment to refresh after a post was written.
                homefragment.updateFragmentState();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myLocalBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();

        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The code travels as a fragment argument, so the dialog can be rebuilt from its arguments
        // if the fragment is recreated.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        // Allows a later error to start a new resolution.
        mResolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // The Play Services dialog returns through onActivityResult with
            // REQUEST_RESOLVE_ERROR.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        /**
         * Casts the host to MainActivity, so this dialog must only be shown from it.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MainActivity) getActivity()).onDialogDismissed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable error shows a dialog unless one is already
        // visible; any other error finishes the activity. Both failure paths return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // One error dialog at a time: onCreate and onResume both check.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (playServicesDialog == null || !playServicesDialog.isShowing()) {
                    playServicesDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST);
                    playServicesDialog.show();
                }
            } else {
                Log.info("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId() {
        // Gives back the stored GCM ID; an empty stored value returns the empty string, which
        // means no registration exists.
        String registrationId = SharedPrefsUtils.getGcmId();
        if (registrationId.isEmpty()) {
            Log.info("Registration not found.");
            return "";
        }

        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Sends the registration ID to the server and stores it in the
     * application's shared preferences.
     */
    private void registerInBackground() {
        // On a worker thread, gets a token for SENDER_ID, sends it to the server and then stores
        // it. An IOException from getToken skips both sending and storing. Only IOException is
        // caught, and the status message is returned but onPostExecute does nothing with it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Created on the first run and reused after that.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }

                    InstanceID instanceID = InstanceID.getInstance(MainActivity.this);
                    regId = instanceID.getToken(SENDER_ID,
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    android.util.Log.e("TAGTAG", "aici reg id received");

                    msg = "Device registered, registration ID=" + regId;

                    WebUtil.sendGcmRegistrationIdRequest(regId);

                    //  Persist the regID - no need to register again.
                    SharedPrefsUtils.setGcmId(regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents with notification set to true act. With message also true, a chat is opened
        // from postId, extra_chat and extra_makeup; otherwise the post named by postId is opened.
        if (intent != null) {
            if (intent.getBooleanExtra("notification", false)) {
                if (intent.getBooleanExtra("message", false)) {
                    new GetMessageInfoTask().execute(intent.getStringExtra("postId"), intent.getStringExtra("extra_chat"), intent.getStringExtra("extra_makeup"));
                } else {
                    new GetPostData().execute(intent.getStringExtra("postId"));
                }
            }
        }
    }

    /**
     * Fetches one post by ID off the UI thread. On success it opens PostDetailsActivity with that
     * post; on failure it only logs.
     */
    private class GetPostData extends AsyncTask<String, Void, WebUtil.RequestResult<Post>> {

        @Override
        protected WebUtil.RequestResult<Post> doInBackground(String... params) {
            String postId = params[0];
            return WebUtil.getSinglePostRequest(postId);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<Post> postRequestResult) {
            if (postRequestResult.haveException()) {
                Log.error("Post error!", postRequestResult.getException());
            } else {
                Intent intent = new Intent(MainActivity.this, PostDetailsActivity.class);
                intent.putExtra("post", postRequestResult.getResult());
                startActivity(intent);
            }
        }
    }


    /**
     * A spinner that cannot be cancelled blocks the screen from onPreExecute until the result
     * arrives.
     */
    private class GetMessageInfoTask extends AsyncTask<String, Void, WebUtil.RequestResult<ChatHistory>> {
        private ChatHistory myHistory;
        private ProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            myProgressDialog = new ProgressDialog(MainActivity.this);
            myProgressDialog.setCancelable(false);
            myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            myProgressDialog.setMessage(getString(R.string.loading));
            myProgressDialog.show();
        }

        @Override
        protected WebUtil.RequestResult<ChatHistory> doInBackground(String... args) {
            // Records the post and both user IDs so that the blocked-chat branch of onPostExecute
            // knows which local messages to delete. It is written on the worker thread and read
            // only after the task completes.
            myHistory = new ChatHistory();
            myHistory.setPostId(args[0]);
            myHistory.setUserId1(SharedPrefsUtils.getUserId());
            myHistory.setUserId2(args[1]);
            // Try with the current user as the second participant, then as the first
            WebUtil.RequestResult<ChatHistory> requestResult = WebUtil.getMessageInfoRequest(args[0], args[1], SharedPrefsUtils.getUserId(), args[2]);
            // A null result triggers the swapped order. Example: for post P, chat user C and
            // current user U, the first call is (P, C, U) and the second (P, U, C). The second
            // result is returned even if it also fails.
            if (requestResult.getResult() == null) {
                requestResult = WebUtil.getMessageInfoRequest(args[0], SharedPrefsUtils.getUserId(), args[1], args[2]);
            }
            return requestResult;
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ChatHistory> requestResult) {
            myProgressDialog.dismiss();

            // On success, opens ChatActivity with the post ID and the patched history.
            if (requestResult.resultOk()) {
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("postId", requestResult.getResult().getPostId());
                intent.putExtra("history", ChatHistory.patchChatHistory(requestResult.getResult()));
                startActivity(intent);
            } else {
                // For a blocked chat, shows the alert, deletes the locally stored messages for
                // this post and user pair from Realm, closes that Realm instance and switches to
                // the messages tab at index 3. Any other failure only shows a toast.
                if (requestResult.getException() instanceof ChatBlockedException) {
                    ChatActivity.showBlockedChatAlert(MainActivity.this, null);
                    Realm realm = Realm.getInstance(MainActivity.this);
                    RealmHelper.deleteChatMessages(realm, myHistory.getPostId(), myHistory.getUserId1(), myHistory.getUserId2());
                    realm.close();
                    mTabHost.setCurrentTab(3);
                } else {
                    Toast.makeText(MainActivity.this, R.string.opening_chat_failed_toast, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /* Coins Activity Launcher */
    public void onScoreClick(View view) {
        // The transition override must follow startActivity so that it applies to this launch.
        Intent intent = new Intent(MainActivity.this, CoinsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }




    /**
     * The two checks are independent. A missing count extra reads as 0, which hides the badge.
     */
    private BroadcastReceiver myLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("NEW_NOTIFICATION")) {
                int count = intent.getIntExtra("new_notification_count_key", 0);
                updateActivityTabIndicator(count);
            }
            if(action.equals("CHATS_UPDATED")){
                int count = intent.getIntExtra("new_chat_count_key", 0);
                updateMessagesTabIndicator(count);
            }
        }
    };

    /**
     * Child 4 is the activity tab, given the addTab order. A positive value shows it as text, so 7
     * shows "7". Zero or a negative value hides the badge with INVISIBLE, which keeps its layout
     * space.
     */
    public void updateActivityTabIndicator(int value) {
        if(value > 0) {
            View v = mTabHost.getTabWidget().getChildTabViewAt(4);
            v.findViewById(R.id.new_notifications).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.new_notifications)).setText("" + value);
        }else{
            View v = mTabHost.getTabWidget().getChildTabViewAt(4);
            v.findViewById(R.id.new_notifications).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as updateActivityTabIndicator, but for child 3, the messages tab.
     */
    public void updateMessagesTabIndicator(int value) {
        if(value > 0) {
            View v = mTabHost.getTabWidget().getChildTabViewAt(3);
            v.findViewById(R.id.new_notifications).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.new_notifications)).setText("" + value);
        }else{
            View v = mTabHost.getTabWidget().getChildTabViewAt(3);
            v.findViewById(R.id.new_notifications).setVisibility(View.INVISIBLE);
        }
    }

}
