/*
 * Static helpers for a post list: they bind a row's views into a PostAdapter.ViewHolder, fill them
 * from a Post, and wire up the vote, menu and gif clicks. A caller first runs initHolder on the
 * inflated row and then fillAdditionalHolderParams to attach the Post and its listeners. After
 * that, initHomePostView and initHomePostIcons read holder.post and the listeners stored on the
 * holder. Each view that gets a click listener also gets the holder as its tag, so a listener can
 * find its row from the clicked view. A vote click updates the counter, the arrow icons and the
 * Post's like fields at once and sends the vote from a background task.
 */
package com.lorvanix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.adapter.PostAdapter;
import com.lorvanix.dialog.ActionSheet;
import com.lorvanix.model.BasicResponse;
import com.lorvanix.model.Post;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class Helper {

    public static void hideKeyboard(EditText editText) {
        hideKeyboard(editText.getContext(), editText.getWindowToken());
    }


    /**
     * Hides the soft keyboard of whichever window owns the token; the flag value 0 adds no extra
     * condition on hiding.
     */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Calls toggleSoftInput, so the result depends on the keyboard's current state instead of
     * always opening it.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Looks up every row child by id, and an id the layout lacks leaves that field null. Later
     * code tests layoutVote, gifView and containerView for null, so one holder type serves several
     * row layouts. The gif listener is attached only when the full-size gif view exists, which
     * assumes such a layout also has the gif thumbnail view.
     */
    public static PostAdapter.ViewHolder initHolder(View view) {
        PostAdapter.ViewHolder holder = new PostAdapter.ViewHolder();

        holder.layout = view;
        holder.text = (TextView) view.findViewById(R.id.text);
        holder.likes = (TextView) view.findViewById(R.id.likes);
        holder.comments = (TextView) view.findViewById(R.id.comments);
        holder.imageView = (ImageView) view.findViewById(R.id.image);
        holder.gifView = (ImageView) view.findViewById(R.id.gif);
        holder.gifParent = view.findViewById(R.id.gifParent);
        holder.imageGifContent = (ImageView) view.findViewById(R.id.imageGifContent);
        if (holder.imageGifContent != null) {
            holder.gifView.setOnClickListener(gifImageClickListener);
        }
        holder.dotsView = view.findViewById(R.id.dots);
        holder.voteUp = (ImageView) view.findViewById(R.id.voteUp);
        holder.voteDown = (ImageView) view.findViewById(R.id.voteDown);
        holder.progress = view.findViewById(R.id.progress);
        holder.layoutVote = view.findViewById(R.id.ll_vote);
        holder.containerView = (FrameLayout) view.findViewById(R.id.realContent);
        holder.baseView = (LinearLayout) view.findViewById(R.id.baseContent);
        holder.separator = view.findViewById(R.id.separator);
        return holder;
    }

    /**
     * One instance is shared by every row, and it reads the row's holder from the clicked view's
     * tag set in initHomePostView. With a non-empty gif URL it hides the gif container in each
     * current child of the row's ListView and then shows and loads only this row's gif. An empty
     * URL does nothing.
     */
    private static View.OnClickListener gifImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PostAdapter.ViewHolder holder = (PostAdapter.ViewHolder) view.getTag();
            String url = holder.post.getGifUrl();
            if (!TextUtils.isEmpty(url)) {
                // The row layout must be a direct child of a ListView for this cast.
                ListView parent = (ListView) holder.layout.getParent();
                for (int i = 0; i <= parent.getChildCount(); i++) {
                    View item = parent.getChildAt(i);
                    if (item != null) {
                        View gifParent = item.findViewById(R.id.gifParent);
                        if (gifParent != null) {
                            gifParent.setVisibility(View.GONE);
                        }
                    }
                }
                holder.gifParent.setVisibility(View.VISIBLE);
                ImageUtils.loadGif(url, holder.imageGifContent);
            }
        }
    };

    /**
     * Stores the caller's listeners as given; initHomePostIcons later attaches them to the dots
     * and vote views.
     */
    public static PostAdapter.ViewHolder fillAdditionalHolderParams(PostAdapter.ViewHolder holder, Post post, final View.OnClickListener dotsClickListener,
                                                                    final View.OnClickListener voteListener) {
        holder.post = post;
        holder.dotsClickListener = dotsClickListener;
        holder.voteListener = voteListener;
        return holder;
    }

    /**
     * Builds default listeners around the given context instead. Both recover the row from the
     * clicked view's tag, so the tags set in initHomePostIcons must be in place before a click.
     */
    public static PostAdapter.ViewHolder fillAdditionalHolderParams(PostAdapter.ViewHolder holder, Post post,
                                                                    final Context context) {
        holder.post = post;
        holder.voteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostAdapter.ViewHolder holder = (PostAdapter.ViewHolder) view.getTag();

                // A single listener serves both arrows and dispatches on the clicked view's id.
                switch (view.getId()) {
                    case R.id.voteDown:
                        // Downvotes are allowed only when the validator returns OK. Upvotes are
                        // never checked.
                        if(Validator.validateVoteAndMessage(holder.post) == Validator.VoteAndMessageValidator.OK) {
                            resolveVotesClick(holder.likes, holder.voteDown, holder.voteUp, holder.post, false);
                        }else{
                            Toast.makeText(context, "Can only downvote your city and school feed", Toast.LENGTH_LONG).show();
                        }
                        break;

                    case R.id.voteUp:
                        resolveVotesClick(holder.likes, holder.voteDown, holder.voteUp, holder.post, true);
                        break;
                }
            }
        };

        // Opens the post menu sheet for the post of the tagged row.
        holder.dotsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostAdapter.ViewHolder holder = (PostAdapter.ViewHolder) view.getTag();
                showDotsDialog(context, holder.post);
            }
        };
        return holder;
    }

    /**
     * Same as the full overload with no displayed-image list, so each photo loads without the
     * fade-in options.
     */
    public static void initHomePostView(View layout, boolean removeSpaces, final PostAdapter.ViewHolder holder, Typeface font,
                                        Context context) {
        initHomePostView(layout, removeSpaces, holder, font, null, context);
    }

    /**
     * Resets every part of a possibly recycled row before filling it, so nothing from an earlier
     * post carries over: the vote bar, progress and text shadows are cleared, and each text is set
     * or emptied. The layout passed is the view whose background gets painted. When
     * displayedImages is given, it records photo URLs already shown so that only a URL's first
     * showing uses the fade-in options.
     */
    public static void initHomePostView(View layout, boolean removeSpaces, final PostAdapter.ViewHolder holder, Typeface font,
                                        final List<String> displayedImages, Context context) {
        final Post post = holder.post;

        if (holder.layoutVote != null) {
            holder.layoutVote.setVisibility(View.GONE);
        }

        // A background color takes priority over a photo. Color.parseColor accepts strings such as
        // "#RRGGBB" and throws on a malformed value.
        if (!TextUtils.isEmpty(post.getBackgroundColor())) {
            layout.setBackgroundColor(Color.parseColor(post.getBackgroundColor()));
        } else {
            layout.setBackgroundResource(R.color.post_default_bg);
        }

        holder.text.setTypeface(font);

        if (!TextUtils.isEmpty(post.getMessage())) {
            holder.text.setText(getMessageFromPost(post, removeSpaces));
        } else {
            holder.text.setText("");
        }

        if (!TextUtils.isEmpty(post.getLikes())) {
            holder.likes.setText(post.getLikes());
        } else {
            holder.likes.setText("");
        }

        if (!TextUtils.isEmpty(post.getComments())) {
            holder.comments.setText(post.getComments());
        } else {
            holder.comments.setText("");
        }

        // Shadows are cleared here and added back only when a photo finishes loading, so text on a
        // plain background is drawn without one.
        holder.progress.setVisibility(View.GONE);
        holder.text.setShadowLayer(0, 0, 0, 0);
        holder.comments.setShadowLayer(0, 0, 0, 0);
        holder.likes.setShadowLayer(0, 0, 0, 0);

        // The photo is loaded only when the post has a photo and no background color, and only
        // then does the vote bar show.
        if (!TextUtils.isEmpty(post.getPhoto()) && TextUtils.isEmpty(post.getBackgroundColor())) {
            if (holder.layoutVote != null) {
                holder.layoutVote.setVisibility(View.VISIBLE);
            }

            // Falls back once: the first failure retries with the URL built by cdnUrlForPostPhoto
            // with true, and a second failure only hides the spinner. retryPending belongs to this
            // listener instance, so each binding of a row gets exactly one retry.
            ImageLoadingListener listener = new ImageLoadingListener() {
                boolean retryPending = true;
                @Override
                public void onLoadingStarted(String s, View view) {
                    holder.progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (retryPending) {
                        Log.error("ImageLoadingError", "From amazon");
                        retryPending = false;
                        String url = Util.cdnUrlForPostPhoto(post.getPhoto(), true);
                        // The retry follows the same first-showing fade-in rule as the first load.
                        if (displayedImages != null) {
                            if (displayedImages.contains(url)) {
                                ImageUtils.getImageAsync(url, holder.imageView, this);
                            } else {
                                ImageUtils.getImageAsync(url, holder.imageView, ImageUtils.getOptionsWithFadeIn(), this);
                                displayedImages.add(url);
                            }
                        } else {
                            ImageUtils.getImageAsync(url, holder.imageView, this);
                        }
                    } else {
                        holder.progress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    // A radius of 10 with zero offset puts an even glow around the text so it
                    // stays readable over the photo.
                    holder.text.setShadowLayer(10, 0, 0, holder.text.getContext().getResources().getColor(R.color.item_shadow));
                    holder.likes.setShadowLayer(10, 0, 0, holder.text.getContext().getResources().getColor(R.color.item_shadow));
                    holder.comments.setShadowLayer(10, 0, 0, holder.text.getContext().getResources().getColor(R.color.item_shadow));
                    holder.progress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            };

            holder.imageView.setVisibility(View.VISIBLE);

            // A placeholder background shows until the photo arrives.
            final int imageBgColor = holder.imageView.getContext().getResources().getColor(R.color.image_loading_bg);
            holder.imageView.setBackgroundColor(imageBgColor);

            String url = Util.cdnUrlForPostPhoto(post.getPhoto(), false);
            Log.error("imageLoading", "" + url);
            // The first time a URL is seen, it loads with fade-in and is recorded. Later bindings
            // of the same URL load without fade-in, so scrolling back to a row does not animate it
            // again.
            if (displayedImages != null) {
                if (displayedImages.contains(url)) {
                    ImageUtils.getImageAsync(url, holder.imageView, listener);
                } else {
                    if (displayedImages.contains(url)) {
                        ImageUtils.getImageAsync(url, holder.imageView, listener);
                    } else {
                        ImageUtils.getImageAsync(url, holder.imageView, ImageUtils.getOptionsWithFadeIn(), listener);
                        displayedImages.add(url);
                    }
                }
            } else {
                ImageUtils.getImageAsync(url, holder.imageView, listener);
            }

        } else {
            // INVISIBLE rather than GONE keeps the image's space in the layout.
            holder.imageView.setVisibility(View.INVISIBLE);
        }


        // In layouts with a gif thumbnail view, the text is capped at 3 lines when the post has a
        // gif and 4 lines otherwise, ending with an ellipsis. Layouts without that view show the
        // full text at the holder's stored positionY.
        if (holder.gifView != null) {
            holder.gifParent.setVisibility(View.GONE);
            holder.text.setEllipsize(TextUtils.TruncateAt.END);
            if (!TextUtils.isEmpty(post.getGifThumbPhoto())) {
                holder.gifView.setVisibility(View.VISIBLE);

                holder.text.setMaxLines(3);
                String url = Util.cdnUrlForPostPhoto(post.getGifThumbPhoto(), false);
                ImageUtils.getImageAsync(url, holder.gifView);

                // This tag is how gifImageClickListener finds the row.
                holder.gifView.setTag(holder);
                if (holder.containerView != null) {
                    // When containerView exists, the text's layout params must be FrameLayout
                    // params. A gif post gets a 3 px top margin, and every other case resets it to
                    // 0.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.text.getLayoutParams();
                    lp.setMargins(lp.leftMargin, 3, lp.rightMargin, lp.bottomMargin);
                    holder.text.setLayoutParams(lp);
                }
            } else {
                holder.gifView.setVisibility(View.INVISIBLE);
                holder.text.setMaxLines(4);
                if (holder.containerView != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.text.getLayoutParams();
                    lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
                    holder.text.setLayoutParams(lp);
                }
            }
        } else {
            holder.text.setMaxLines(Integer.MAX_VALUE);
            holder.text.setEllipsize(null);
            holder.text.setY(holder.positionY);

            if (holder.containerView != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.text.getLayoutParams();
                lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
                holder.text.setLayoutParams(lp);
            }
        }

        // Runs once, at the next pre-draw, when the container has its measured width. The listener
        // removes itself first so later frames do not resize again. Returning false cancels this
        // draw so the new height is laid out before anything shows.
        if (holder.containerView != null) {
            ViewTreeObserver vt = holder.containerView.getViewTreeObserver();
            vt.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    holder.containerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    Rect bounds = new Rect();
                    Paint textPaint = new Paint();
                    textPaint.setTextSize(holder.text.getTextSize());
                    // Measures the text as one unbroken line at the TextView's size, so the width
                    // can exceed the container's width.
                    textPaint.getTextBounds(holder.text.getText().toString(), 0, holder.text.getText().length(), bounds);
                    int width = (int) Math.ceil(bounds.width());
                    Log.error("AICI CEVA ", "" + (width / holder.containerView.getWidth()));
                    // The first height seen is cached on the holder, so a recycled row always
                    // scales from its original height rather than from an already shrunk one.
                    if (holder.height == 0) {
                        holder.height = holder.containerView.getLayoutParams().height;
                    }
                    ViewGroup.LayoutParams lp = holder.containerView.getLayoutParams();
                    lp.height = holder.height;
                    // How many full container widths the text spans. For example, 500 px of
                    // text in a 600 px container gives 0, and 700 px gives 1.
                    int fullWidthsSpanned = width / holder.containerView.getWidth();
                    Log.error("3 : ", "" + TextUtils.isEmpty(post.getPhoto()));
                    // Only text-only posts (no photo or a background color, and no gif) shrink.
                    // With 0 full widths a 400 px height becomes 372, with 1 it becomes 388, and
                    // with 2 or more it stays at the full height.
                    if ((TextUtils.isEmpty(post.getPhoto()) || !TextUtils.isEmpty(post.getBackgroundColor())) && TextUtils.isEmpty(post.getGifThumbPhoto())) {
                        Log.error("1 : ", "" + holder.containerView.getHeight());
                        switch (fullWidthsSpanned) {
                            case 0:
                                lp.height = (int) (holder.height * 0.93D);
                                break;
                            case 1:
                                lp.height = (int) (holder.height * 0.97D);
                        }
                    }
                    Log.error("2 : ", "" + holder.containerView.getHeight());
                    holder.containerView.setLayoutParams(lp);
                    return false;
                }
            });
        }
    }


    /**
     * The message is stored Base64 encoded and is decoded here. With removeSpaces it is trimmed
     * and each run of spaces becomes one, so "  a   b " gives "a b"; tabs and newlines inside are
     * kept. Returns null when the post has no message.
     */
    public static String getMessageFromPost(Post post, boolean removeSpaces) {
        String message = null;

        if (!TextUtils.isEmpty(post.getMessage())) {
            message = Util.decodeBase64(post.getMessage());
            if (removeSpaces) {
                message = message.trim().replaceAll(" +", " ");
            }
        }

        return message;
    }

    /**
     * Must run after fillAdditionalHolderParams because it attaches the listeners stored on the
     * holder. When liked is "0", both arrows are plain; otherwise each arrow is selected if its
     * own flag is not "0". The three flags must be non-null for these equals calls.
     */
    public static void initHomePostIcons(PostAdapter.ViewHolder holder, final Context context) {

        holder.dotsView.setTag(holder);
        holder.dotsView.setOnClickListener(holder.dotsClickListener);

        if (holder.post.getLiked().equals("0")) {
            holder.voteUp.setImageResource(R.drawable.comment_up);
            holder.voteDown.setImageResource(R.drawable.comment_down);
        } else {
            if (!holder.post.getLikedUp().equals("0")) {
                holder.voteUp.setImageResource(R.drawable.comment_up_sel);
            } else {
                holder.voteUp.setImageResource(R.drawable.comment_up);
            }
            if (!holder.post.getLikedDown().equals("0")) {
                holder.voteDown.setImageResource(R.drawable.comment_down_sel);
            } else {
                holder.voteDown.setImageResource(R.drawable.comment_down);
            }
        }

        holder.voteDown.setTag(holder);
        holder.voteDown.setOnClickListener(holder.voteListener);

        holder.voteUp.setTag(holder);
        holder.voteUp.setOnClickListener(holder.voteListener);

        // The down arrow is drawn at half opacity when the validator would refuse a downvote,
        // which is the same check the default vote listener applies.
        if (Validator.validateVoteAndMessage(holder.post) == Validator.VoteAndMessageValidator.OK) {
            holder.voteDown.setAlpha(1f);
        } else {
            holder.voteDown.setAlpha(0.5f);
        }
    }

    /**
     * Builds a sheet with a flag button for every post and a delete button only when the post's
     * user id equals the stored user id. Each button sends its request on a background AsyncTask
     * and dismisses the sheet at once without waiting.
     */
    public static void showDotsDialog(final Context context, final Post post) {
        final ActionSheet actionSheet = new ActionSheet(context);
        actionSheet.addButton(R.string.action_sheet_flag_caption, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        WebUtil.flagPostRequest(post.getPostId());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // The toast appears after the flag request returns, whatever its outcome,
                        // since its result is not read.
                        Toast.makeText(context, context.getString(R.string.post_reported), Toast.LENGTH_LONG).show();
                    }
                }.execute();

                actionSheet.dismiss();
            }
        });

        if (post.getUserId().equals(SharedPrefsUtils.getUserId())) {
            actionSheet.addButton(R.string.action_sheet_delete_caption, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AsyncTask<Void, Void, WebUtil.RequestResult<BasicResponse>>() {
                        @Override
                        protected WebUtil.RequestResult<BasicResponse> doInBackground(Void... voids) {
                            return WebUtil.deletePostRequest(post.getPostId());
                        }

                        @Override
                        protected void onPostExecute(WebUtil.RequestResult<BasicResponse> result) {
                            // Only a successful delete sends the local POST_DELETED broadcast
                            // carrying the Post, so listening screens can remove it; a failed
                            // delete shows nothing.
                            if (result.resultOk()) {
                                Intent broadcastIntent = new Intent("POST_DELETED");
                                broadcastIntent.putExtra("POST_DELETED", post);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                            }
                        }
                    }.execute();

                    actionSheet.dismiss();
                }
            });
        }

        actionSheet.show();
    }

    /**
     * Sends the vote first, then updates the counter, icons and post fields without waiting for a
     * reply. The likes value must parse as an int, or parseInt throws before anything is sent. The
     * count moves by the change in vote: with 10 likes and an existing upvote, pressing down shows
     * 8. Pressing up again on an upvote clears it and shows 9, and pressing down on a downvote
     * clears it and adds 1.
     */
    public static void resolveVotesClick(TextView likesCountView, ImageView voteDown, ImageView voteUp,
                                         Post post, boolean upClicked) {
        int likesCount = Integer.parseInt(post.getLikes());

        boolean alreadyLiked = post.getLiked().equalsIgnoreCase("1");
        boolean alreadyLikedUp = post.getLikedUp().equalsIgnoreCase("1");

        if (upClicked) {
            runLikeTask(post, true);
        } else {
            runLikeTask(post, false);
        }

        if (!alreadyLiked && upClicked) {
            likesUiUp(post, likesCountView, voteDown, voteUp, likesCount + 1);
        }
        if (!alreadyLiked && !upClicked) {
            likesUiDown(post, likesCountView, voteDown, voteUp, likesCount - 1);
        }
        if (alreadyLiked && upClicked) {
            if (alreadyLikedUp) {
                likesUiClear(post, likesCountView, voteDown, voteUp, likesCount - 1);
            } else {
                likesUiUp(post, likesCountView, voteDown, voteUp, likesCount + 2);
            }
        }
        if (alreadyLiked && !upClicked) {
            if (alreadyLikedUp) {
                likesUiDown(post, likesCountView, voteDown, voteUp, likesCount - 2);
            } else {
                likesUiClear(post, likesCountView, voteDown, voteUp, likesCount + 1);
            }
        }

        // Stores the post, now carrying the new vote state, as the app's last viewed post.
        App.getInstance().setLastViewedPost(post);
    }

    /**
     * Each of the three setters writes the count to both the view and the post and sets liked,
     * likedUp and likedDown together. Clear gives 0/0/0, up gives 1/1/0 and down gives 1/0/1.
     */
    private static void likesUiClear(Post post, TextView likesCountView, ImageView voteDown, ImageView voteUp,
                                     int likesCount) {
        likesCountView.setText(String.valueOf(likesCount));
        voteDown.setImageResource(R.drawable.comment_down);
        voteUp.setImageResource(R.drawable.comment_up);
        post.setLikes(String.valueOf(likesCount));
        post.setLiked("0");
        post.setLikedUp("0");
        post.setLikedDown("0");
    }

    private static void likesUiUp(Post post, TextView likesCountView, ImageView voteDown, ImageView voteUp,
                                  int likesCount) {
        likesCountView.setText(String.valueOf(likesCount));
        voteDown.setImageResource(R.drawable.comment_down);
        voteUp.setImageResource(R.drawable.comment_up_sel);
        post.setLikes(String.valueOf(likesCount));
        post.setLiked("1");
        post.setLikedUp("1");
        post.setLikedDown("0");
    }

    private static void likesUiDown(Post post, TextView likesCountView,
                                    ImageView voteDown, ImageView voteUp,
                                    int likesCount) {
        likesCountView.setText(String.valueOf(likesCount));
        voteDown.setImageResource(R.drawable.comment_down_sel);
        voteUp.setImageResource(R.drawable.comment_up);
        post.setLikes(String.valueOf(likesCount));
        post.setLiked("1");
        post.setLikedUp("0");
        post.setLikedDown("1");
    }

    /**
     * The like argument is true for an upvote and false for a downvote, and the request's result
     * is not read.
     */
    private static void runLikeTask(final Post post, final boolean like) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                WebUtil.likePostRequest(post.getPostId(), post.getUserId(), like);
                return null;
            }
        }.execute();
    }

    /**
     * Slides the new screen in from the right and the old one out to the left. It takes effect
     * when called right after startActivity or finish.
     */
    public static void showActivityAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);

    }

}
