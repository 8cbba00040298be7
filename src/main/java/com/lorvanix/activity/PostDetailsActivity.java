/*
 * Shows one post passed in the "post" intent extra, together with all of its comments, and lets
 * the user add, flag or delete comments, open a private chat with the post or comment author, and
 * jump to the post's place in MainActivity. Comments are fetched page by page in ShowCommentTask
 * and rendered into listContainer by addComments and createCommentView. The showCommentTask field
 * doubles as a guard: every trigger (send, flag, delete, pull-to-refresh) starts a load only when
 * it is null, and the task sets it back to null when done. The validator result decides both the
 * "can't comment" banner and which click listeners each comment row gets.
 */
package com.lorvanix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.adapter.PostAdapter;
import com.lorvanix.component.ChatBlockedException;
import com.lorvanix.component.LinkEnabledTextView;
import com.lorvanix.component.SimpleTextWatcher;
import com.lorvanix.component.TextLinkClickListener;
import com.lorvanix.db.RealmHelper;
import com.lorvanix.dialog.ActionSheet;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.BasicResponse;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.Comment;
import com.lorvanix.model.CommentsData;
import com.lorvanix.model.Place;
import com.lorvanix.model.Post;
import com.lorvanix.model.School;
import com.lorvanix.util.FontUtils;
import com.lorvanix.util.Helper;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.Log;
import com.lorvanix.util.NetworkUtil;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.Validator;
import com.lorvanix.util.WebUtil;

import io.realm.Realm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the pull-to-refresh listener so that pulling the scroll view reloads both the post
 * and its comments through onRefresh.
 */
public class PostDetailsActivity extends BaseLorvanixFragmentActivity implements
		PullToRefreshBase.OnRefreshListener<ScrollView> {

	private LinearLayout listContainer;
	private PullToRefreshScrollView scrollView;

	/**
	 * Holds every fetched page concatenated in order; cleared at the start of each load and read
	 * by addComments to build the rows.
	 */
	private List<Comment> comments = new ArrayList<>();
	private Post post;
	/**
	 * Hashtag extra; null when the screen was not opened from a hashtag, and that null decides
	 * both the location label text and where a tap on the label leads.
	 */
	private String fromHash;
	private TextView waitingView;
	/**
	 * Non-null while a comment load runs; callers start a new load only when it is null, so a
	 * second request during a load is dropped rather than queued.
	 */
	private ShowCommentTask showCommentTask = null;
	private EditText postMessageEditText;
	/**
	 * Set by sendMessage so the next successful load ends scrolled to the newest comment; reset
	 * only after a load that found comments.
	 */
	private boolean needScrollToBottom = false;

	private View imageWrapper;
	
	/**
	 * Reply view of the first comment, saved when tip 1 is scheduled so onActivityResult can
	 * anchor tip 2 to it; stays null if tip 1 was already shown.
	 */
	private View writeBackViewForTip = null;
	private final static int TIP1_ACTIVITY_REQUEST_CODE = 10001; // private message
	private final static int TIP2_ACTIVITY_REQUEST_CODE = 10002; // reply to comment
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_details);

		// The extra must be present; nearly everything below dereferences post.
		post = (Post) getIntent().getSerializableExtra("post");
		School mySchool = SharedPrefsUtils.getSchool();
		// Default radius is 50, replaced by the school's radius only for a school post whose
		// school has one; e.g. school radius 200 and distance 120 hides the banner, while a
		// non-school post at distance 60 keeps it unless another condition holds.
		double radius = 50;
		if (post.isSchoolPost() && mySchool != null && mySchool.getRadius() != null) {
			radius = mySchool.getRadius();
		}
		// Any one condition hides the banner: the current user wrote the post, the server marked
		// it nearby with "1", or the distance is below the radius.
		if(post.getUserId().equals(SharedPrefsUtils.getUserId())||(post.getNearby().equals("1"))||(post.getDistanceDouble()!=null&&post.getDistanceDouble()<radius)){
			findViewById(R.id.canNotComment).setVisibility(View.GONE);
		}

		// Runs after the banner check above and overrides it. NOT_IN_SCHOOL shows the banner with
		// the school-only text, NOT_IN_CITY shows it with its default text, and OK keeps the
		// earlier decision. The same codes decide the comment listeners in createCommentView.
		switch (Validator.validateVoteAndMessage(post)) {
		case Validator.VoteAndMessageValidator.NOT_IN_SCHOOL:
			findViewById(R.id.canNotComment).setVisibility(View.VISIBLE);
			EditText text = (EditText) findViewById(R.id.canNotComment).findViewById(R.id.ed_connot_comment);
			text.setText(getString(R.string.only_nearby_school));
			break;
		case Validator.VoteAndMessageValidator.NOT_IN_CITY:
			findViewById(R.id.canNotComment).setVisibility(View.VISIBLE);
			break;
		default:
			break;
	}
		
		App.getInstance().setLastViewedPost(null);

		waitingView = (TextView) findViewById(R.id.waitingView);
		listContainer = (LinearLayout) findViewById(R.id.listContainer);
		scrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
		// This activity receives onRefresh when the user pulls the scroll view.
		scrollView.setOnRefreshListener(this);

		imageWrapper = findViewById(R.id.imageWrapper);

		initPostView();

		View back = findViewById(R.id.backButton);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final TextView location = (TextView) findViewById(R.id.location);

		// With no hashtag the label shows the place name; from a hashtag it shows the school full
		// name for school posts, otherwise the city.
		fromHash = getIntent().getStringExtra("hashtag");
		if (fromHash == null) {
			location.setText(post.getPlaceName());
		} else {
			if (post.isSchoolPost()) {
				location.setText(post.getSchoolFullName());
			} else {
				location.setText(post.getCity());
			}
		}
		location.requestFocus();
		// Only these three school place types switch the icon to the school one; other types keep
		// the layout's icon.
		if (post.getPlaceType() == PlacesTypes.SCHOOL_CURRENT_PLACE || 
				post.getPlaceType() == PlacesTypes.SCHOOL_ANONYMOUSE_PLACE||
				post.getPlaceType() == PlacesTypes.SCHOOL_PLACE) {
			((ImageView) findViewById(R.id.locationTypeImageView)).setImageResource(R.drawable.school_icon_sel);
		}
		location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// May be null, which sends the tap to the branches below that build a Place from
				// the post's own fields.
				Place place = post.getPlaceFromPost();
				if (fromHash == null) {
					if (place != null) {
						Log.error("TAG", "0");
						// "school_anonymouse" takes the school's name and coordinates;
						// "school_place" keeps the place's own id and name; every other type only
						// gets the post's latitude and longitude.
						if (post.getLocationType().equals("school_anonymouse")) {
							Log.error("TAG", "0.1");
							place.setPlaceName(post.getSchoolFullName());
							place.setSchoolId(post.getSchoolId());
							place.setPlaceLat(post.getSchoolLat());
							place.setPlaceLng(post.getSchoolLng());
						}else if(post.getLocationType().equals("school_place")){
							Log.error("TAG", "0.2");
							place.setPlaceName(post.getPlaceName());
							place.setPlaceId(post.getPlaceId());
							place.setSchoolId(post.getSchoolId());
							// The place's string coordinates are used only when both are present;
							// otherwise the numeric post coordinates are turned into strings by
							// concatenation.
							if(post.getPlaceLatStr()!=null&&post.getPlaceLngStr()!=null){
								place.setPlaceLat(post.getPlaceLatStr());
								place.setPlaceLng(post.getPlaceLngStr());
							}else{
								place.setPlaceLat(post.getLatitude()+"");
								place.setPlaceLng(post.getLongitude()+"");
							}
							place.setPlaceTypes("school_place");
						} else {
							Log.error("PostDetails", "" + post.getLatitude() + "   "+post.getLongitude());
							place.setPlaceLat(post.getLatitude()+"");
							place.setPlaceLng(post.getLongitude()+"");
						}
						Intent intent = new Intent(PostDetailsActivity.this, MainActivity.class);
						intent.putExtra("PLACE_PARAM", place);
						startActivity(intent);
					} else if (post.isSchoolPost()) {
						Log.error("TAG", "1");
						place = new Place();
						place.setSchoolId(post.getSchoolId());
						place.setPlaceLat(post.getSchoolLat());
						place.setPlaceLng(post.getSchoolLng());
						place.setPlaceName(post.getSchoolFullName());
						place.setPlaceTypes("school_anonymouse");
						Intent intent = new Intent(PostDetailsActivity.this, MainActivity.class);
						intent.putExtra("PLACE_PARAM", place);
						startActivity(intent);
					} else {
						Log.error("TAG", "2");
						place = new Place();
						place.setPlaceName(post.getCity());
						// The id is "city_" plus the city with spaces removed, so "New York"
						// becomes "city_NewYork".
						place.setPlaceId("city_" + post.getCity().replaceAll(" ", ""));
						place.setPlaceLat(post.getLatitudeStr());
						place.setPlaceLng(post.getLongitudeStr());
						Intent intent = new Intent(PostDetailsActivity.this, MainActivity.class);
						intent.putExtra("PLACE_PARAM", place);
						startActivity(intent);
					}
				} else {
					// opened from a hashtag: navigate to this post's place, filtered by the hashtag
					if (post.isSchoolPost()) {

						Log.error("TAG", "3");
						// Built from scratch rather than from getPlaceFromPost, typed
						// "school_place" and carrying the school's full name in both name fields.
						Place placeAux = new Place();
						placeAux.setSchoolId(post.getSchoolId());
						placeAux.setPlaceLat(post.getSchoolLat());
						placeAux.setPlaceLng(post.getSchoolLng());
						placeAux.setPlaceName(post.getSchoolFullName());
						placeAux.setPlaceFullName(post.getSchoolFullName());
						placeAux.setPlaceTypes("school_place");

						Intent intent = new Intent(PostDetailsActivity.this, MainActivity.class);
						intent.putExtra("PLACE_PARAM", placeAux);
						intent.putExtra("HASHTAG_PARAM", fromHash);
						startActivity(intent);
					} else {
						Log.error("TAG", "4");
						// The city place gets only coordinates and an id; no name is set on it.
						Place placeAux = new Place();
						placeAux.setPlaceLat(post.getLatitudeStr());
						placeAux.setPlaceLng(post.getLongitudeStr());
						placeAux.setPlaceId("city_" + post.getCity().replaceAll(" ", ""));

						Intent intent = new Intent(PostDetailsActivity.this, MainActivity.class);
						intent.putExtra("PLACE_PARAM", placeAux);
						intent.putExtra("HASHTAG_PARAM", fromHash);
						startActivity(intent);
					}
				}
			}
		});

		ImageView gifView = (ImageView) findViewById(R.id.gifView);
		// The GIF container is made visible only for a non-empty URL; otherwise it keeps the
		// layout's visibility.
		if (!TextUtils.isEmpty(post.getGifUrl())) {
			findViewById(R.id.gifViewParent).setVisibility(View.VISIBLE);
			ImageUtils.loadGif(post.getGifUrl(), gifView);
		}

		initWriteComment();

		// First comment load; later loads come from refresh, send, flag or delete.
		showCommentTask = new ShowCommentTask();
		showCommentTask.execute();
	}

	/**
	 * Wires three send triggers (the send label, a hardware Enter key-down and the IME send
	 * action) all to sendMessage, which itself drops empty text.
	 */
	private void initWriteComment() {

		final TextView sendMessageTextView = (TextView) findViewById(R.id.sendMessageTextView);
		sendMessageTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		postMessageEditText = (EditText) findViewById(R.id.postMessageEditText);

		postMessageEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					sendMessage();
					return true;
				}
				// Key-up and every other key return false so normal typing still reaches the
				// field.
				return false;
			}
		});

		postMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage();
					handled = true;
				}
				return handled;
			}
		});

		// Only changes the send label's color, gray_text_7 when empty and gray_text_6 otherwise;
		// sending is still guarded in sendMessage.
		postMessageEditText.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				if (s.toString().isEmpty()) {
					sendMessageTextView.setTextColor(getResources().getColor(R.color.gray_text_7));
				} else {
					sendMessageTextView.setTextColor(getResources().getColor(R.color.gray_text_6));
				}
			}
		});

		// Opens a chat with the post author under the name "Author"; on one's own post it only
		// shows a toast.
		View iconMessage = findViewById(R.id.iconMessage);
		iconMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (post.getUserId().equals(SharedPrefsUtils.getUserId())) {
					Toast.makeText(PostDetailsActivity.this, R.string.comment_author_cant_direct_message_himself_toast, Toast.LENGTH_LONG).show();
				} else {
					openChat(SharedPrefsUtils.getUserId(), post.getUserId(), "Author");
				}
			}
		});
	}

	/**
	 * Rebinds imageWrapper from the current post through the shared Helper routines; called in
	 * onCreate and again after ReloadPostTask replaces post.
	 */
	private void initPostView() {
		PostAdapter.ViewHolder holder = Helper.initHolder(imageWrapper);
		Helper.fillAdditionalHolderParams(holder, post, this);
		Helper.initHomePostView(imageWrapper, false, holder, FontUtils.getTypeface(this, FontUtils.FontType.RobotoCondensed_Regular), this);
		Helper.initHomePostIcons(holder, this);
	}
	
	/**
	 * When tip 1 closes, tip 2 is chained onto the saved reply view, at most once, as recorded by
	 * the tip-2 flag. Every other request code, including the tip-2 one, goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TIP1_ACTIVITY_REQUEST_CODE) {
			if (writeBackViewForTip != null && !SharedPrefsUtils.tip2IsShown()) {
				TipActivity.showTip(this, 
									TIP2_ACTIVITY_REQUEST_CODE,
									writeBackViewForTip,
									TipActivity.TipPositions.POSITION_BOTTOM,
									getResources().getDimensionPixelSize(R.dimen.tip_offset_to_view),
									0,
									getString(R.string.tip_to_reply));
				SharedPrefsUtils.setTip2IsShown(true);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (showCommentTask != null) {
			// cancel(true) also asks the running background thread to stop, and the field is
			// cleared so no later code treats a load as running.
			showCommentTask.cancel(true);
			showCommentTask = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PostDetailsActivity.this);

		IntentFilter deletePostReceiverFilter = new IntentFilter("POST_DELETED");

		// Registered in onResume and unregistered in onPause, so deletions are only heard while
		// this screen is in the foreground; a broadcast sent while paused is not delivered later.
		broadcastManager.registerReceiver(postDeletedReceiver, deletePostReceiverFilter);
	};

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(PostDetailsActivity.this).unregisterReceiver(postDeletedReceiver);
	}

	/**
	 * Finishes this screen when the deleted post equals the one shown, compared through
	 * Post.equals.
	 */
	private BroadcastReceiver postDeletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("POST_DELETED")) {

				Post intentPost = (Post) intent.getSerializableExtra("POST_DELETED");
				if (intentPost.equals(PostDetailsActivity.this.post)) {

					finish();
				}
			}
		}
	};

	/**
	 * Appends one row and one separator per comment to listContainer, relying on
	 * ShowCommentTask.onPreExecute having emptied it first so rows are not duplicated.
	 */
	private void addComments() {

		for (int i = 0; i < comments.size(); i++) {
			Comment comment = comments.get(i);
			
			View commentView = createCommentView(comment);
			
			if (i == 0 && !SharedPrefsUtils.tip1IsShown()) { // first item view
				// add tip1:private message
				final View iconView = commentView.findViewById(R.id.icon);
				
				// Saved before the layout pass so tip 2 can later be anchored to the first row's
				// reply view.
				writeBackViewForTip = commentView.findViewById(R.id.writeBack);
				
				// Waits until the icon has been laid out so TipActivity gets real coordinates; the
				// listener removes itself on its first call so the tip opens only once.
				ViewTreeObserver vto = iconView.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver vto = iconView.getViewTreeObserver();
						// removeOnGlobalLayoutListener exists from API 16; older releases only
						// have the deprecated name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							vto.removeOnGlobalLayoutListener(this);
						} else {
							// By using deprecated version for Compatibility with API < 16
							vto.removeGlobalOnLayoutListener(this);
						}

						TipActivity.showTip(PostDetailsActivity.this, 
								TIP1_ACTIVITY_REQUEST_CODE, 
								iconView,
								TipActivity.TipPositions.POSITION_TOP,
								getResources().getDimensionPixelSize(R.dimen.tip_offset_to_view),
								0,
								getString(R.string.tip_to_send_private_message));
								// Set right after launching so later rebuilds of the list do not
								// schedule tip 1 again.
								SharedPrefsUtils.setTip1IsShown(true);

					}
				});
				
			}

			listContainer.addView(commentView);
			// Inflated against listContainer for its layout params but not attached, then added
			// explicitly; every row, including the last, gets a separator.
			View section = LayoutInflater.from(this).inflate(R.layout.separator, listContainer, false);
			listContainer.addView(section);
		}
	}
	
	/**
	 * Each shared listener reads its Comment from the view tag set in createCommentView, so one
	 * instance serves every row.
	 */
	private View.OnClickListener dotsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Comment item = (Comment) v.getTag();
			showCommentDotsMenu(item);
		}
	};
	
	private View.OnClickListener iconClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Comment comment = (Comment) v.getTag();
			// Messaging oneself is refused with a toast; otherwise the chat opens under the
			// comment's made-up name, or "Author" when it is empty.
			if (comment.getUserId().equals(SharedPrefsUtils.getUserId())) {
				Toast.makeText(PostDetailsActivity.this, R.string.comment_author_cant_direct_message_himself_toast, Toast.LENGTH_LONG).show();
			} else {
				String name = TextUtils.isEmpty(comment.getMadeupName()) ? "Author" : comment.getMadeupName();
				openChat(SharedPrefsUtils.getUserId(), comment.getUserId(), name);
			}
		}
		
	};
	
	private View.OnClickListener writeBackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Comment comment = (Comment) v.getTag();
			String name = TextUtils.isEmpty(comment.getMadeupName()) ? "Author" : comment.getMadeupName();

			String messageText = postMessageEditText.getText().toString();
			if (messageText.isEmpty()) {
				postMessageEditText.setText("@" + name + " ");
			} else {
				postMessageEditText.setText(messageText + " @" + name + " "); // trailing space after the mention
			}

			postMessageEditText.setSelection(postMessageEditText.getText().length());
			postMessageEditText.requestFocus();
			Helper.showKeyboard(PostDetailsActivity.this);
		}

	};

	/**
	 * Builds one comment row; rows by the current user get the fromMe marker made visible.
	 */
	private View createCommentView(Comment comment) {
		View commentView = LayoutInflater.from(this).inflate(R.layout.item_comment, listContainer, false);
		
		if (comment.getUserId().equals(SharedPrefsUtils.getUserId())) {
			commentView.findViewById(R.id.fromMe).setVisibility(View.VISIBLE);
		}

		LinkEnabledTextView text = (LinkEnabledTextView) commentView.findViewById(R.id.text);

		text.setSpanColor(getResources().getColor(R.color.url_text));
		// Tapped link strings are sent to MainActivity as a hashtag filter.
		text.gatherLinksForText(comment.getComment());
		text.setLinksClickable(true);
		text.setFocusable(true);
		text.setClickable(true);
		text.setOnTextLinkClickListener(new TextLinkClickListener() {
			@Override
			public void onTextLinkClick(View textView, final String clickedString) {
				Intent intent = new Intent(PostDetailsActivity.this, MainActivity.class);
				intent.putExtra("HASHTAG_PARAM", clickedString);
				startActivity(intent);
			}
		});

		TextView date = (TextView) commentView.findViewById(R.id.date);
		// The comment date is a string of seconds, multiplied to milliseconds, so "90" becomes
		// 90000; a non-numeric value throws NumberFormatException here, outside the try below.
		long commentTime = Long.parseLong(comment.getCommentDate()) * 1000L;
		date.setText(Util.getTimeAgoDateLong(commentTime));

		ImageView icon = (ImageView) commentView.findViewById(R.id.icon);

		// The avatar comes from assets at "Madeups/<name>.png", with "Author" when no name is set;
		// try-with-resources closes the stream, and any failure is only logged, leaving the
		// layout's image.
		try {
			String madeupName = comment.getMadeupName();
			if (TextUtils.isEmpty(madeupName)) {
				madeupName = "Author";
			}
			try (InputStream stream = getAssets().open("Madeups/" + madeupName + ".png")) {
				Drawable d = Drawable.createFromStream(stream, null);
				icon.setImageDrawable(d);
			}
		} catch (Exception e) {
			Log.error("Can' get Madeup image", e);
		}

		// Tags let the shared listeners find the comment behind the tapped view.
		icon.setTag(comment);

		View writeBack = commentView.findViewById(R.id.writeBack);
		writeBack.setTag(comment);

		// OK enables chat and @-reply. NOT_IN_SCHOOL and NOT_IN_CITY show a toast on the icon and
		// disable reply. Any other code leaves both views without listeners.
		switch (Validator.validateVoteAndMessage(post)) {
		case Validator.VoteAndMessageValidator.OK:
			icon.setOnClickListener(iconClickListener);
			writeBack.setOnClickListener(writeBackClickListener);
			break;
		case Validator.VoteAndMessageValidator.NOT_IN_SCHOOL:
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(PostDetailsActivity.this, getString(R.string.message_only_users_from_school), Toast.LENGTH_LONG).show();
				}
			});

			writeBack.setOnClickListener(null);

			break;
		case Validator.VoteAndMessageValidator.NOT_IN_CITY:
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(PostDetailsActivity.this, getString(R.string.message_only_users_from_nearby), Toast.LENGTH_LONG).show();
				}
			});

			writeBack.setOnClickListener(null);

			break;
		default:
			break;
		}

		// The menu is attached on every row whatever the validator returned.
		View dots = commentView.findViewById(R.id.dots);
		dots.setTag(comment);
		dots.setOnClickListener(dotsClickListener);
		
		return commentView;
	}

	/**
	 * Delete is offered only on one's own comments, while flag is offered on every comment,
	 * including one's own.
	 */
	private void showCommentDotsMenu(final Comment item) {
		final ActionSheet actionSheet = new ActionSheet(this);

		if (item.getUserId().equals(SharedPrefsUtils.getUserId())) {
			actionSheet.addButton(R.string.action_sheet_delete_caption, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// delete
					new FlagOrDeleteCommentTask(false).execute(item.getCommentId());

					actionSheet.dismiss();
				}
			});
		}
			actionSheet.addButton(R.string.action_sheet_flag_caption, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// flag
					new FlagOrDeleteCommentTask(true).execute(item.getCommentId());
					// The toast appears as soon as the request starts, before its outcome is
					// known.
					Toast.makeText(PostDetailsActivity.this, getString(R.string.post_reported), Toast.LENGTH_LONG).show();
					actionSheet.dismiss();
				}
			});
				
		actionSheet.show();
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {

		// Post and comments reload in parallel; only ReloadPostTask completes the refresh
		// indicator, and the comment load is skipped if one is already running.
		new ReloadPostTask().execute();
		if(showCommentTask == null) {
			showCommentTask = new ShowCommentTask();
			showCommentTask.execute();
		}
	}

	/**
	 * onPreExecute runs on the UI thread before the fetch, so the list is emptied and the loading
	 * text shown before any page arrives.
	 */
	private class ShowCommentTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			waitingView.setText(R.string.loading_indicator);
			waitingView.setVisibility(View.VISIBLE);
			listContainer.removeAllViews();
		}

		@Override
		protected Void doInBackground(Void... params) {

			String postId = post.getPostId();
			// Pages are fetched from 0 until the collected count reaches the server's total; if
			// each page returned 20 and the total were 45, pages 0, 1 and 2 would be fetched,
			// stopping at 45.
			comments.clear();

			int page = 0;

			CommentsData commentsData;
			do {
				commentsData = WebUtil.commentRequest(postId, page).getResult();
				if (null == commentsData) {
					// The pages already added stay in comments and onPostExecute shows them.
					return null; // We were not able to get all comments
				}
				comments.addAll(commentsData.getComments());
				page++;
			} while (comments.size() < commentsData.getTotalCommentCount());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so any later trigger may start a new load.
			showCommentTask = null;
			if (comments.isEmpty()) {
				// With no comments the waiting view stays visible, now showing the no-comments
				// text.
				waitingView.setText(R.string.no_comments);
			} else {
				waitingView.setVisibility(View.GONE);
				addComments();
				if (needScrollToBottom) {
					scrollToBottom();
					needScrollToBottom = false;
				}				
			}
		}
	}

	/**
	 * Expects exactly three values in order: current user id, other user id and the other user's
	 * made-up name. The history is patched locally, then GetMessageInfoTask asks the server for
	 * the chat info.
	 */
	private void openChat(String... ids) {
		ChatHistory history = new ChatHistory();
		history.setUserId1(ids[0]);
		history.setUserId2(ids[1]);
		history.setUserMadeupName2(ids[2]);
		history.setPostId(post.getPostId());

		ChatHistory.patchChatHistory(history);

		new GetMessageInfoTask().execute(history);
	}

	private void scrollToBottom() {
		// Posted so the scroll runs after the pending layout of the newly added rows; scrolling
		// immediately could stop short of them.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

	}

	/**
	 * Returns without any message when there is no connectivity or the text is empty, leaving the
	 * field as it was.
	 */
	private void sendMessage() {

		String message = postMessageEditText.getText().toString();

		if (!NetworkUtil.checkInternetConnectivity(PostDetailsActivity.this) || TextUtils.isEmpty(message)) {
			return;
		}

		// The field is cleared before the request; SendMessageTask restores the text if it fails.
		postMessageEditText.setText("");

		needScrollToBottom = true;

		new SendMessageTask(message).execute();
	}

	private class SendMessageTask extends AsyncTask<Void, Void, WebUtil.RequestResult<BasicResponse>> {

		/**
		 * Kept so the text can be put back into the field on failure.
		 */
		private String message;

		public SendMessageTask(String message) {
			this.message = message;
		}

		@Override
		protected WebUtil.RequestResult<BasicResponse> doInBackground(Void... params) {
			return WebUtil.submitCommentRequest(post, message);
		}

		@Override
		protected void onPostExecute(WebUtil.RequestResult<BasicResponse> result) {

			// On failure the comment is put back in the field and the keyboard stays open.
			if (result.resultOk()) {
				Helper.hideKeyboard(PostDetailsActivity.this, postMessageEditText.getWindowToken());
				// A new load starts only if none runs, and with needScrollToBottom set it ends at
				// the newest comment.
				if(showCommentTask == null) {
					showCommentTask = new ShowCommentTask();
					showCommentTask.execute();
				}
			} else {
				postMessageEditText.setText(message);
			}
		}
	}

	/**
	 * Any exception closes the screen; otherwise the fresh post replaces the field and the header
	 * is rebound. The refresh indicator completes in both cases.
	 */
	private class ReloadPostTask extends AsyncTask<Void, Void, WebUtil.RequestResult<Post>> {

		@Override
		protected WebUtil.RequestResult<Post> doInBackground(Void... params) {

			return WebUtil.getSinglePostRequest(post.getPostId());
		}

		@Override
		protected void onPostExecute(WebUtil.RequestResult<Post> result) {

			if (result.haveException()) {
				Log.error("Post refresh ended with error!", result.getException());
				finish();
			} else {
				post = result.getResult();
				initPostView();
			}
			
			scrollView.onRefreshComplete();

		}

	}

	private class GetMessageInfoTask extends AsyncTask<ChatHistory, Void, WebUtil.RequestResult<ChatHistory>> {

		/**
		 * A non-cancelable spinner blocks the screen until the chat info request returns.
		 */
		private ProgressDialog myProgressDialog;
		private ChatHistory myHistory;

		@Override
		protected void onPreExecute() {
			myProgressDialog = new ProgressDialog(PostDetailsActivity.this);
			myProgressDialog.setCancelable(false);
			myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			myProgressDialog.setMessage(getString(R.string.loading));
			myProgressDialog.show();
		}

		@Override
		protected WebUtil.RequestResult<ChatHistory> doInBackground(ChatHistory... params) {
			// Saved so the blocked-chat branch can delete the right cached messages.
			myHistory = params[0];
			return WebUtil.getMessageInfoRequest(post.getPostId(), myHistory.getUserId1(), myHistory.getUserId2(), myHistory.getUserMadeupName2());
		}

		@Override
		protected void onPostExecute(WebUtil.RequestResult<ChatHistory> result) {
			myProgressDialog.dismiss();
			// On success, ChatActivity gets the post, the patched server history and a flag
			// marking that this screen is on the back stack.
			if (result.resultOk()) {

				Intent intent = new Intent(PostDetailsActivity.this, ChatActivity.class);
				intent.putExtra("post", post);
				intent.putExtra("history", ChatHistory.patchChatHistory(result.getResult()));
				intent.putExtra("EXTRA_BACKSTACK_HAS_POST_DETAILS", true);
				startActivity(intent);

			} else if (result.getException() instanceof ChatBlockedException) {
				ChatActivity.showBlockedChatAlert(PostDetailsActivity.this, null);
				// delete cached chat messages
				Realm realm = Realm.getInstance(PostDetailsActivity.this);
				RealmHelper.deleteChatMessages(realm, myHistory.getPostId(), myHistory.getUserId1(), myHistory.getUserId2());
				realm.close();
			} else {
				Toast.makeText(PostDetailsActivity.this, R.string.opening_chat_failed_toast, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * One task serves both actions, chosen by needToFlag, with the comment id as its only
	 * parameter. Success needs both no exception and a successful response, and then reloads the
	 * comments if no load is running; anything else shows a toast.
	 */
	private class FlagOrDeleteCommentTask extends AsyncTask<String, Void, WebUtil.RequestResult<BasicResponse>> {

		private boolean needToFlag;

		public FlagOrDeleteCommentTask(boolean needToFlag) {
			this.needToFlag = needToFlag;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected WebUtil.RequestResult<BasicResponse> doInBackground(String... params) {
			WebUtil webUtil = WebUtil.getInstance(PostDetailsActivity.this);
			// Uses the WebUtil instance for this context rather than the static request helpers
			// used by the other tasks.
			return needToFlag ? webUtil.flagCommentRequest(params[0]) : webUtil.deleteCommentRequest(params[0]); 
		}

		@Override
		protected void onPostExecute(WebUtil.RequestResult<BasicResponse> result) {
			if (!result.haveException() && result.getResult().isSuccess()) {
				
				if(showCommentTask == null) {
					showCommentTask = new ShowCommentTask();
					showCommentTask.execute();
				}
				
			} else {
				Toast.makeText(PostDetailsActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
			}
		}

	}

}
