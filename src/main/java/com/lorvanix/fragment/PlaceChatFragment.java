/*
 * Shows the chat thread of one place, given either as a Place or as a FoursquareVenue, with a map
 * marker at the place's location above a pull-to-refresh list of messages. onActivityCreated runs
 * FirstPageMessagesTask, which fills the adapter with page 0 and then starts a Handler loop that
 * runs CheckNewMessagesTask every 10 seconds to fetch messages newer than the adapter's last date.
 * Pulling the list runs LoadMoreMessagesTask for the next page, sending runs SendMessageTask,
 * which pauses the loop until it finishes, and the row menu runs FlagOrDeleteMessageTask. The
 * tasks share the adapter, pageIndex and isLastPage, and each one that adds messages re-sorts the
 * adapter by date, so its last item is the newest one that getCurrentLastDateMessage reads.
 */
package com.lorvanix.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.dialog.ActionSheet;
import com.lorvanix.model.BooleanResponse;
import com.lorvanix.model.Message;
import com.lorvanix.model.Place;
import com.lorvanix.model.foursquare.FoursquareCategory;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.BitmapUtils;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.NetworkUtil;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;
import com.lorvanix.util.WebUtil.RequestResult;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * The mapView field used in initGoogleMap is inherited from BaseMapFragment, as are setGoogleMap,
 * getGoogleMap and moveTo.
 */
public class PlaceChatFragment extends BaseMapFragment {
    public static final String TAG = PlaceChatFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreateView: the Place goes in as a
     * Serializable, the venue as a Parcelable.
     */
    public static final String PLACE_PARAM = "PLACE_PARAM";
    public static final String FOURSQUARE_PARAM = "FOURSQUARE_PARAM";

    /**
     * 10,000 ms, used both as the delay before the first poll and as the period between polls.
     */
    private static final int INTERVAL = 1000 * 10 * 1; // 10 sec
    /**
     * Created in onCreateView, so startRepeatingTask and stopRepeatingTask must not be called
     * before that.
     */
    private Handler mHandler;
    private Place place = null;
    private FoursquareVenue foursquarePlace = null;
    /**
     * Page number last asked for: FirstPageMessagesTask resets it to 0, LoadMoreMessagesTask
     * raises it before its request and lowers it again when the request fails.
     */
    private int pageIndex = 0;
    private LatLng placeLocation = null;
    private PullToRefreshListView listView;
    private EditText postMessageEditText;
    private ArrayAdapter<Message> adapter;
    private TextView noMessagesTextView;
    /**
     * Set once a load-more page comes back empty; after that pageIndex stops advancing, so later
     * pulls ask for the same page again.
     */
    private boolean isLastPage = false;
    /**
     * These task references exist so onDestroy can cancel whatever is still running.
     */
    private CheckNewMessagesTask checkNewMessagesTask;
    private FirstPageMessagesTask firstPageMessagesTask;
    private LoadMoreMessagesTask loadMoreMessagesTask;
    /**
     * Marker sizes in pixels, read from dimension resources in onCreateView and used to size and
     * compose the place icon on the map pin.
     */
    private int markerWidthInPx;
    private int markerHeightInPx;
    private int borderInPx;
    private int marginInPx;
    private int shiftInPx;
    /**
     * Sorts messages by date in ascending order, with null dates first: a null date against any
     * real date gives -1, and two nulls compare as equal. After a sort, the newest dated message
     * is therefore last.
     */
    private Comparator<Message> messagesComparator = new Comparator<Message>() {

        @Override
        public int compare(Message lhs, Message rhs) {
            Date lMessDate = lhs.getMessageDate();
            Date rMessDate = rhs.getMessageDate();
            return (lMessDate == null && rMessDate == null) ? 0 : (lMessDate == null ?
                    -1 : (rMessDate == null ? 1 : lMessDate.compareTo(rMessDate)));
        }
    };

    /**
     * Each run starts a new poll on the serial executor, so it runs only after earlier queued
     * tasks finish, and then reposts itself. Polling goes on every INTERVAL until
     * stopRepeatingTask removes the pending post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            checkNewMessagesTask = new CheckNewMessagesTask();
            checkNewMessagesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
            mHandler.postDelayed(mStatusChecker, INTERVAL);
        }
    };

    /**
     * Removing any pending run first keeps repeated calls from starting a second loop; the first
     * poll comes after one INTERVAL, not at once.
     */
    void startRepeatingTask() {
        stopRepeatingTask();
        mHandler.postDelayed(mStatusChecker, INTERVAL);
    }

    /**
     * Only pending posts are removed; a CheckNewMessagesTask that has already started keeps
     * running.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Either argument may be null. A key is written only for a non-null value, and onCreateView
     * checks containsKey before reading. With both null there is no header text, no location, and
     * the message tasks return null.
     */
    public static PlaceChatFragment newInstance(Place place, FoursquareVenue foursquareVenue) {
        PlaceChatFragment fragment = new PlaceChatFragment();
        Bundle bundle = new Bundle();
        if (place != null)
            bundle.putSerializable(PlaceChatFragment.PLACE_PARAM, place);
        if (foursquareVenue != null)
            bundle.putParcelable(PlaceChatFragment.FOURSQUARE_PARAM, foursquareVenue);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The dots view carries the row's Message as its tag, which getView sets on each bind.
     */
    private View.OnClickListener dotsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //flag or delete
            showMessageDotsMenu((Message)v.getTag());
        }
    };

    /**
     * Delete is offered only when the message's user id equals the stored user id of the current
     * user; flag is offered for every message.
     */
    private void showMessageDotsMenu(final Message message) {
        final ActionSheet actionSheet = new ActionSheet(getActivity());
        if (message.getUserId().equals(SharedPrefsUtils.getUserId())) {
            actionSheet.addButton(R.string.action_sheet_delete_caption, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false selects the delete request in FlagOrDeleteMessageTask.
                    new FlagOrDeleteMessageTask(false, message).execute();
                    actionSheet.dismiss();
                }
            });
        }

        actionSheet.addButton(R.string.action_sheet_flag_caption, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reported toast shows as soon as the request starts, without waiting for its
                // result.
                new FlagOrDeleteMessageTask(true, message).execute();
                Toast.makeText(getActivity(), getString(R.string.post_reported), Toast.LENGTH_LONG).show();
                actionSheet.dismiss();
            }
        });

        actionSheet.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Clears any views the container already holds, without asking for a new layout pass,
        // before this fragment's view is inflated.
        container.removeAllViewsInLayout();

        mHandler = new Handler();
        // The dimension values are truncated to whole pixels by the int cast.
        markerHeightInPx = (int) getResources().getDimension(R.dimen.map_marker_height);
        markerWidthInPx = (int) getResources().getDimension(R.dimen.map_marker_width);
        borderInPx = (int) getResources().getDimension(R.dimen.map_marker_border);
        marginInPx = (int) getResources().getDimension(R.dimen.map_marker_border_for_place);
        shiftInPx = BitmapUtils.getShiftImgValue(getActivity());

        View view = inflater.inflate(R.layout.fragment_place_chat, null);
        TextView headerText = (TextView) view.findViewById(R.id.headerText);
        View backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStackImmediate returns false when there is nothing to pop, and then the
                // whole activity is finished.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
            }
        });

        if(getArguments().containsKey(PLACE_PARAM)) {
            place = (Place) getArguments().getSerializable(PLACE_PARAM);
        }
        if(getArguments().containsKey(FOURSQUARE_PARAM)) {
            foursquarePlace = getArguments().getParcelable(FOURSQUARE_PARAM);
        }

        // A Place takes precedence over a venue when both are given. A venue without a location
        // leaves placeLocation null, so no marker is placed and the camera does not move.
        if (place != null) {
            placeLocation = new LatLng(place.getPlaceLat(), place.getPlaceLng());
            headerText.setText(place.getPlaceName());
        } else if (foursquarePlace != null) {
            headerText.setText(foursquarePlace.getName());
            if (foursquarePlace.getFoursquareLocation() != null) {
                placeLocation = new LatLng(foursquarePlace.getFoursquareLocation().getLatitude(),
                        foursquarePlace.getFoursquareLocation().getLongitude());
            }
        }

        noMessagesTextView = (TextView) view.findViewById(R.id.noMessagesTextView);
        TextView sendMessageTextView = (TextView) view.findViewById(R.id.sendMessageTextView);
        sendMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
        postMessageEditText = (EditText) view.findViewById(R.id.postMessageEditText);
        //listen return button for send message
        postMessageEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        // The IME send action is a second way to send, for keyboards that report an action instead
        // of an Enter key.
        postMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    result = true;
                }
                return result;
            }
        });

        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Fading edges are turned off on both the pull-to-refresh wrapper and the ListView inside
        // it.
        listView.getRefreshableView().setFadingEdgeLength(0);
        listView.setFadingEdgeLength(0);

        // The callback runs once the map is ready, through the override of initGoogleMap below.
        initGoogleMap(savedInstanceState, view, new MapCallbackInterface() {
            @Override
            public void onMapInit(GoogleMap googleMap) {
                //set icon
                String placeIcon = null;
                // The icon URL comes from the Place, or else from the first category of the venue
                // when that category has a non-empty icon URL.
                if (place != null) {
                    placeIcon = place.getPlaceIcon();
                } else if (foursquarePlace != null) {
                    if (foursquarePlace.getFoursquareCategories() != null &&
                            !foursquarePlace.getFoursquareCategories().isEmpty()) {
                        FoursquareCategory foursquareCategory = foursquarePlace.getFoursquareCategories().get(0);
                        if (foursquareCategory.getFoursquareCategoryIcon() != null &&
                                !TextUtils.isEmpty(foursquareCategory.getFoursquareCategoryIcon().getIconUrl())) {
                            placeIcon = foursquareCategory.getFoursquareCategoryIcon().getIconUrl();
                        }
                    }
                }

                if (!TextUtils.isEmpty(placeIcon)) {
                    // The icon is loaded as a square the width of the marker less a margin on each
                    // side; for example, a width of 60 px and a margin of 6 px give 48 x 48.
                    ImageSize targetSize = new ImageSize(markerWidthInPx - marginInPx * 2, markerWidthInPx - marginInPx * 2);
                    ImageUtils.getImageLoader().loadImage(placeIcon, targetSize, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // The image callback can arrive after the fragment has been detached,
                            // so isAdded is checked; a failed load falls back to the plain pin.
                            if (isAdded()) {
                                if (placeLocation != null) {
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(placeLocation)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pink_pin));
                                    getGoogleMap().addMarker(markerOptions);
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (isAdded()) {
                                if (placeLocation != null) {
                                    // The pin bitmap is built first, then the icon is cropped to a
                                    // circle as wide as the pin less both margins, with a border,
                                    // and laid over the pin shifted by shiftInPx. If no pin bitmap
                                    // is returned, no marker is added at all.
                                    Bitmap markerBitmap = BitmapUtils.getMarkerBitmap(
                                            getActivity(), R.drawable.icon_pink_pin, markerWidthInPx, markerHeightInPx);
                                    if (markerBitmap != null) {
                                        Bitmap imgBmp = BitmapUtils.getCircularBitmap(loadedImage, markerBitmap.getWidth() - marginInPx * 2, borderInPx, true);
                                        MarkerOptions markerOptions = new MarkerOptions()
                                                .position(placeLocation)
                                                .icon(BitmapDescriptorFactory.fromBitmap(
                                                        BitmapUtils.overlayBitmap(markerBitmap, imgBmp,
                                                                markerBitmap.getWidth(), markerBitmap.getHeight(), shiftInPx, true)));
                                        getGoogleMap().addMarker(markerOptions);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } else {
                    // Without an icon URL, the plain pin is added at once through the map passed
                    // to the callback.
                    if (placeLocation != null) {
                        MarkerOptions markerOptions = new MarkerOptions().position(placeLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pink_pin));
                        googleMap.addMarker(markerOptions);
                    }
                }
                // The camera moves to zoom 16 right away, before any icon load finishes.
                if (placeLocation != null)
                    moveTo(placeLocation, 16);
            }
        });

        // A layout id of 0 is passed because getView inflates its own row layout instead of using
        // ArrayAdapter's default binding.
        adapter = new ArrayAdapter<Message>(getActivity(), 0, new ArrayList<Message>())
        {
        	@Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
        		Message message = getItem(position);
                // Recycled row views are reused, so each one must have every field set again
                // below.
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.place_chat_list_item, null);
                }

                TextView messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
                messageTextView.setText(message.getMessageOriginal());

                TextView date = (TextView) convertView.findViewById(R.id.date);
                date.setText(Util.getTimeAgoDate(message.getMessageDate().getTime()));

                View dots = convertView.findViewById(R.id.dots);
                // The tag is reset on every bind so that a recycled row's dots refer to the
                // message now shown in that row.
                dots.setTag(message);
                dots.setOnClickListener(dotsClickListener);

                View myMessageMarkerLayout = convertView.findViewById(R.id.myMessageMarkerLayout);
                // INVISIBLE keeps the marker's space in the row, so rows for your own messages and
                // for others' messages keep the same layout.
                if (SharedPrefsUtils.getUserId().equals(message.getUserId())) {
                    myMessageMarkerLayout.setVisibility(View.VISIBLE);
                } else {
                    myMessageMarkerLayout.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }
        };

        // A pull loads the next, older page instead of reloading the list.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMoreMessagesTask = new LoadMoreMessagesTask();
                loadMoreMessagesTask.execute();
            }
        });

        return view;
    }

    /**
     * Nothing happens when there is no connection or the text is empty, and the text stays in the
     * field. Otherwise the field is cleared and the keyboard hidden, even when no place id was
     * found. The request carries the adapter's last date along with the text.
     */
    private void sendMessage() {
        String message = postMessageEditText.getText().toString();
        if (NetworkUtil.checkInternetConnectivity(getActivity()) && !TextUtils.isEmpty(message)) {
            String placeId = null;
            if (place != null) {
                placeId = place.getPlaceId();
            } else if (foursquarePlace != null) {
                placeId = foursquarePlace.getId();
            }
            if (placeId != null) {
                new SendMessageTask(placeId, getCurrentLastDateMessage(), message).execute();
            }
            postMessageEditText.setText("");
            hideSoftKeyboard();
        }
    }

    /**
     * The keyboard is hidden through the message field's window token.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(postMessageEditText.getWindowToken(), 0);
    }

    /**
     * The first page is loaded here, after onCreateView has created listView and the adapter that
     * the task's onPreExecute and onPostExecute use.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        firstPageMessagesTask = new FirstPageMessagesTask();
        firstPageMessagesTask.execute();
    }

    /**
     * The loop is stopped first so that no new poll gets posted, then the three tracked tasks are
     * cancelled with interruption and their references dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopRepeatingTask();
        if (checkNewMessagesTask != null) {
            checkNewMessagesTask.cancel(true);
            checkNewMessagesTask = null;
        }
        if (firstPageMessagesTask != null) {
            firstPageMessagesTask.cancel(true);
            firstPageMessagesTask = null;
        }
        if (loadMoreMessagesTask != null) {
            loadMoreMessagesTask.cancel(true);
            loadMoreMessagesTask = null;
        }
    }

    /**
     * The saved state is forwarded to MapView.onCreate, then the map is set up once getMapAsync
     * delivers it: gestures on, compass, zoom, toolbar and my-location buttons off, the
     * my-location layer on. After that, the caller's callback adds the marker.
     */
    @Override
    public MapView initGoogleMap(Bundle savedInstanceState,
                                 View mainView, final MapCallbackInterface mapCallbackInterface) {
        mapView = (MapView)mainView.findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setGoogleMap(googleMap);
                // Clearing removes any markers left over before the new marker is added.
                googleMap.clear();
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setAllGesturesEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.setMyLocationEnabled(true);
                mapCallbackInterface.onMapInit(googleMap);
            }
        });

        return mapView;
    }

    /**
     * An empty adapter gives the current time in whole seconds as a string; for example,
     * 12,345,678 ms becomes "12345". Otherwise the result is the date string of the last item,
     * which is the newest because the adapter is kept sorted in ascending order.
     */
    private String getCurrentLastDateMessage() {
        String lastDate;
        if (adapter.isEmpty()) {
            lastDate = String.valueOf(System.currentTimeMillis() / 1000);
        } else {
            Message lastMessage = adapter.getItem(adapter.getCount() - 1);
            lastDate = lastMessage.getMessageDateStr();
        }
        return lastDate;
    }

    /**
     * Sends a message and merges the messages that come back. Polling is paused from construction
     * until onPostExecute restarts it.
     */
    private class SendMessageTask extends AsyncTask<String, Void, RequestResult<ArrayList<Message>>>
    {
        private String lastMessageDate;
        private String message;
        private String placeId;

        public SendMessageTask(String placeId, String lastMessageDate, String message) {
            this.lastMessageDate = lastMessageDate;
            this.message = message;
            this.placeId = placeId;

            stopRepeatingTask();
        }

        protected void onPreExecute()
        {
            super.onPreExecute();


        }

        @Override
        protected RequestResult<ArrayList<Message>> doInBackground(String... params)
        {
            WebUtil webUtil = WebUtil.getInstance(getActivity());
            // The place id, the text and the adapter's last date go in one request, whose result
            // is a list of messages.
            return webUtil.sendPlaceMessage(placeId, message, lastMessageDate);
        }

        @Override
        protected void onPostExecute(RequestResult<ArrayList<Message>> result) {

            // A send that ends after the fragment was destroyed must not restart its polling.
            if (!isCancelled() && isAdded()) {
                // A null result leaves the list as it is; a result with an exception only shows an
                // error toast.
                if (result != null) {
                    if (result.haveException()) {
                        Toast.makeText(getActivity(), getString(R.string.errorOccured), Toast.LENGTH_SHORT).show();
                    } else {
                        if (result.getResult() != null) {
                            if (!result.getResult().isEmpty()) {
                                noMessagesTextView.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                // The adapter is set again because the list has none yet, and is
                                // hidden, when the first page was empty.
                                listView.setAdapter(adapter);
                                adapter.addAll(result.getResult());
                                adapter.sort(messagesComparator);
                                // The selection is posted so it runs after the list has laid out
                                // the new rows, which scrolls to the newest message.
                                listView.getRefreshableView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.getRefreshableView().setSelection(adapter.getCount() - 1);
                                    }
                                });
                            }
                        }
                    }
                }
                // Polling restarts on every uncancelled result while the fragment is added,
                // including errors and empty replies.
                startRepeatingTask();
            }
        }
    }

    /**
     * Flags or deletes one message, as chosen by needToFlag. When the request succeeds and the
     * server reports the action done, the message is removed from the list in either case, and an
     * empty list is swapped for the no-messages text.
     */
    private class FlagOrDeleteMessageTask extends AsyncTask<String, Void, RequestResult<BooleanResponse>>
    {
        private boolean needToFlag;
        private Message message;

        public FlagOrDeleteMessageTask(boolean needToFlag, Message message) {
            this.needToFlag = needToFlag;
            this.message = message;
        }

        @Override
        protected RequestResult<BooleanResponse> doInBackground(String... params)
        {
            WebUtil webUtil = WebUtil.getInstance(getActivity());
            // The flag request is a static WebUtil call, while the delete request goes through the
            // instance.
            return needToFlag ? WebUtil.flagPlaceChatMessageRequest(message.getMessageId()) :
                    webUtil.deletePlaceChatMessageRequest(message.getMessageId());
        }

        @Override
        protected void onPostExecute(RequestResult<BooleanResponse> result) {

            if (!isCancelled()) {
                if (!result.haveException() && result.getResult().isSuccess()) {
                    if (!needToFlag) {

                    }
                    if (result.getResult().isPerformActionSuccessfully()) {
                        adapter.remove(message);
                        if (adapter.isEmpty()) {
                            listView.setVisibility(View.GONE);
                            noMessagesTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The server answered but did not perform the action; this toast is shown
                        // for flags as well as for deletes.
                        Toast.makeText(getActivity(), getString(R.string.errorCouldNotDeleteMessage), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A failed request is reported only for deletes; the flag toast was already
                    // shown when the request started.
                    if (!needToFlag)
                        Toast.makeText(getActivity(), getString(R.string.errorOccured), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * One poll for messages newer than the adapter's last date, started by mStatusChecker.
     */
    private class CheckNewMessagesTask extends AsyncTask<Void, Void, RequestResult<ArrayList<Message>>> {
        private String lastDate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The adapter is read on the main thread, which changes it.
            lastDate = getCurrentLastDateMessage();
        }

        @Override
        protected RequestResult<ArrayList<Message>> doInBackground(Void... voids) {
            // Without a Place or a venue there is no id to ask for, and the task returns null.
            String placeId = null;
            if (place != null) {
                placeId = place.getPlaceId();
            } else if (foursquarePlace != null) {
                placeId = foursquarePlace.getId();
            } else {
                return null;
            }
            WebUtil webUtil = WebUtil.getInstance(getActivity());
            return webUtil.getNewPlaceMessagesRequest(placeId, lastDate);
        }

        @Override
        protected void onPostExecute(RequestResult<ArrayList<Message>> result) {
            // On an exception or a cancel the task reference is kept, so onDestroy may still
            // cancel it.
            if (result.haveException() || isCancelled())
                return;
            // The reference is dropped once the poll has been handled.
            checkNewMessagesTask = null;
            ArrayList<Message> messages = result.getResult();
            if (messages != null && !messages.isEmpty()) {
                noMessagesTextView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // New messages are added, then sorted into place, and the list scrolls to the
                // newest, the same as after a send.
                listView.setAdapter(adapter);
                adapter.addAll(messages);
                adapter.sort(messagesComparator);
                listView.getRefreshableView().post(new Runnable() {
                    @Override
                    public void run() {
                        listView.getRefreshableView().setSelection(adapter.getCount() - 1);
                    }
                });
            }
        }
    }

    /**
     * Loads the next, older page when the list is pulled. For example, with pageIndex 2 it asks
     * for page 3; if that fails, pageIndex goes back to 2.
     */
    private class LoadMoreMessagesTask extends AsyncTask<Void, Void, RequestResult<ArrayList<Message>>> {

        @Override
        protected RequestResult<ArrayList<Message>> doInBackground(Void... voids) {

            if (!isLastPage)
            {
                // pageIndex is raised before the request, so the page asked for is the one after
                // the last one loaded.
                pageIndex++;
            }
            String placeId = null;
            if (place != null) {
                placeId = place.getPlaceId();
            } else if (foursquarePlace != null) {
                placeId = foursquarePlace.getId();
            } else {
                // Without a Place or a venue there is no id, and the task returns null, which
                // takes the failure branch.
                return null;
            }
            WebUtil webUtil = WebUtil.getInstance(getActivity());
            return webUtil.getPlaceMessagesRequest(placeId, pageIndex);
        }

        @Override
        protected void onPostExecute(RequestResult<ArrayList<Message>> result) {
            if (result != null && !result.haveException()) {

                // The pull-to-refresh indicator is reset here and after a failed page.
                listView.onRefreshComplete();
                ArrayList<Message> messages = result.getResult();
                if (messages != null) {
                    // Older messages are added and the sort moves them to the top, so the list
                    // does not scroll.
                    adapter.addAll(messages);
                    adapter.sort(messagesComparator);
                    if (messages.isEmpty())
                        isLastPage = true;
                }
            } else {
                // A failed page is asked for again by the next pull.
                if (!isLastPage)
                {
                    pageIndex--;
                }
                listView.onRefreshComplete();
            }
        }
    }

    /**
     * Loads page 0 and replaces the list contents with it, then starts polling whether the load
     * succeeded or not.
     */
    private class FirstPageMessagesTask extends AsyncTask<Void, Void, RequestResult<ArrayList<Message>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The refresh indicator shows while page 0 loads, and pageIndex goes back to 0 so that
            // later pulls continue from the first page.
            listView.setRefreshing(true);
            pageIndex = 0;
        }

        @Override
        protected RequestResult<ArrayList<Message>> doInBackground(Void... voids) {
            // Without a Place or a venue there is no id, and the task returns null, which takes
            // the failure branch.
            String placeId = null;
            if (place != null) {
                placeId = place.getPlaceId();
            } else if (foursquarePlace != null) {
                placeId = foursquarePlace.getId();
            } else {
                return null;
            }
            WebUtil webUtil = WebUtil.getInstance(getActivity());
            return webUtil.getPlaceMessagesRequest(placeId, pageIndex);
        }

        @Override
        protected void onPostExecute(RequestResult<ArrayList<Message>> result) {
            if (result != null && !result.haveException()) {

                listView.onRefreshComplete();
                ArrayList<Message> messages = result.getResult();
                if (messages != null && !messages.isEmpty()) {
                    noMessagesTextView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);
                    // Clearing first keeps a repeated first-page load from adding the same
                    // messages twice.
                    adapter.clear();
                    adapter.addAll(messages);
                    adapter.sort(messagesComparator);
                } else {
                    // An empty or null page shows the no-messages text in place of the list.
                    noMessagesTextView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                // Polling for new messages begins once the first page has loaded.
                startRepeatingTask();
            } else {
                // Polling also brings new messages after a failed first page.
                listView.onRefreshComplete();
                startRepeatingTask();
            }
        }
    }
}
