/*
 * Feeds Post items into a feed list in which each row is either a real post or a placeholder card
 * for the city or school feed. getView takes the row's ViewHolder from the view's tag and passes
 * it to addRealOrFakePost, which shows one of two containers and sets up click handling. Helper
 * methods build and fill the real rows. The adapter owns the click listeners, which initFields
 * creates once and every row shares. Tapping a real row opens PostDetailsActivity. A downvote goes
 * ahead only when Validator returns OK, and the same check dims the downvote button.
 */
package com.lorvanix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvanix.R;
import com.lorvanix.activity.PostDetailsActivity;
import com.lorvanix.model.Post;
import com.lorvanix.util.FontUtils;
import com.lorvanix.util.Helper;
import com.lorvanix.util.Log;
import com.lorvanix.util.Validator;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends ArrayAdapter<Post>
{
    private LayoutInflater inflater;
    private Typeface font;
    /**
     * Sent to the details screen with each post that is opened; it stays null until setHashtag is
     * called.
     */
    private String hashtag = null;
    private View.OnClickListener dotsClickListener;
	private View.OnClickListener voteListener;
	private View.OnClickListener itemClickListener;
	/**
	 * Only the four-argument constructor sets these two listeners; with any other constructor they
	 * stay null and the buttons on the placeholder rows get no click handler.
	 */
	private View.OnClickListener inviteFriendsListener;
	private View.OnClickListener viewCityFeedsListener;

    /**
     * One list, shared by every bind and passed to Helper.initHomePostView.
     */
    private List<String> myDisplayedImages = new ArrayList<String>();

    public PostAdapter(Context context, int resource)
    {
        super(context, resource);
        initFields(context);
    }

    public PostAdapter(Context context, int resource, int textViewResourceId)
    {
        super(context, resource, textViewResourceId);
        initFields(context);
    }

    public PostAdapter(Context context, int resource, int textViewResourceId, List<Post> objects)
    {
        super(context, resource, textViewResourceId, objects);
        initFields(context);
    }

    public PostAdapter(Context context, int resource, int textViewResourceId, Post[] objects)
    {
        super(context, resource, textViewResourceId, objects);
        initFields(context);
    }

    public PostAdapter(Context context, int resource, List<Post> objects)
    {
        super(context, resource, objects);
        initFields(context);
    }

    public PostAdapter(Context context, int resource, Post[] objects)
    {
        super(context, resource, objects);
        initFields(context);
    }

    public PostAdapter(Context context, List<Post> objects)
    {
        super(context, 0, objects);
        initFields(context);
    }

	public PostAdapter(Context context, List<Post> objects, View.OnClickListener inviteFriendsListener, View.OnClickListener viewCityFeedsListener)
    {
        super(context, 0, objects);
		this.inviteFriendsListener = inviteFriendsListener;
		this.viewCityFeedsListener = viewCityFeedsListener;
        initFields(context);
    }

    /**
     * Every constructor ends here, so the inflater, the font and the three shared listeners exist
     * before the first getView.
     */
    private void initFields(Context context)
    {
        inflater = LayoutInflater.from(context);
        font = FontUtils.getTypeface(context, FontUtils.FontType.RobotoCondensed_Regular);

        this.dotsClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // These listeners are shared by all rows, so each one finds its row's data through
                // the ViewHolder stored as the clicked view's tag; a clicked view without that tag
                // makes the cast or the holder lookup fail.
                ViewHolder holder = (ViewHolder) view.getTag();
                Helper.showDotsDialog(getContext(), holder.post);
            }
        };

        this.voteListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
			{
            	Log.error("tagtagtag", "1");
                ViewHolder holder = (ViewHolder) v.getTag();
                // The button id decides the direction: upvotes go straight through, and other ids
                // do nothing.
                switch(v.getId())
                {
                    case R.id.voteUp:
                        Helper.resolveVotesClick(holder.likes, holder.voteDown, holder.voteUp, holder.post, true);
                        break;
                        // end of case R.id.voteUp:
                    case R.id.voteDown:
                        // Only result OK allows a downvote. Any other value shows the city or
                        // school feed toast, and getView dims the button by the same rule.
                        switch(Validator.validateVoteAndMessage(holder.post))
                        {
                            case Validator.VoteAndMessageValidator.OK:
                                Helper.resolveVotesClick(holder.likes, holder.voteDown, holder.voteUp, holder.post, false);
                                break;
                            default:
                                Toast.makeText(getContext(), getContext().getString(R.string.message_can_only_downvote_in_city_or_school_feed), Toast.LENGTH_LONG).show();
                                break;
                        }
                        // end of case R.id.voteDown:
                        break;
                    default:
                        break;
                }
            }
        };

        this.itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewHolder holder = (ViewHolder) v.getTag();
                Intent intent = new Intent(getContext(), PostDetailsActivity.class);
                // Sends the row's post and the current hashtag, which may be null, to
                // PostDetailsActivity.
                intent.putExtra("post", holder.post);
                intent.putExtra("hashtag", hashtag);

                getContext().startActivity(intent);
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Post item = getItem(position);
    	final ViewHolder holder;

        // A recycled view with no tag is inflated again, because the holder cast below needs a
        // tag.
        if (convertView == null || convertView.getTag() == null)
		{
            convertView = inflater.inflate(R.layout.item_home_list, parent, false);
            holder = Helper.initHolder(convertView);
            convertView.setTag(holder);
        }
		else
		{
            holder = (ViewHolder) convertView.getTag();
        }

		addRealOrFakePost(convertView, item, holder);

		// the first item has no separator above it
		if (position == 0) {
			holder.separator.setVisibility(View.GONE);
		}
		else {
			holder.separator.setVisibility(View.VISIBLE);
		}

        return convertView;
    }

	private void addRealOrFakePost(View convertView, Post item, final ViewHolder holder)
	{
		View realContent = convertView.findViewById(R.id.realContent);
		FrameLayout fakeContent = (FrameLayout) convertView.findViewById(R.id.fakeContent);

		// remove prev containing view
		fakeContent.removeAllViews();

		// Clearing the frame first matters because a recycled row may still hold the placeholder
		// view from an earlier bind; without it, placeholder views would pile up in the frame.
		if (item.isFake())
		{
			realContent.setVisibility(View.GONE);
			fakeContent.setVisibility(View.VISIBLE);

			// Removing the row listener keeps a placeholder row from opening the details screen
			// with a listener left over from a real post that used the same view.
			convertView.setOnClickListener(null);

			// add different content
			View fakeView;
			if (item.isCityPost()) {
				fakeView = inflater.inflate(R.layout.item_fake_city_feed, fakeContent, false);

				TextView postLabel = (TextView) fakeView.findViewById(R.id.postLabel);
				// The city layout keeps its own label unless this is the hot tab; the view is
				// inflated fresh each time, so no other label can carry over.
				if (item.isHotTab()) {
					postLabel.setText(R.string.hot_posts_label);
				}
			}
			else {
				// school post
				fakeView = inflater.inflate(R.layout.item_fake_school_feed, fakeContent, false);

				View viewCityFeed = fakeView.findViewById(R.id.viewCityFeed);
				// Only the school placeholder has the button that switches to the city feed.
				viewCityFeed.setOnClickListener(viewCityFeedsListener);
			}

			fakeContent.addView(fakeView);

			// invite friends button for both views is the same
			View buttonInviteFriends = fakeView.findViewById(R.id.inviteFriends);
			buttonInviteFriends.setOnClickListener(inviteFriendsListener);
		}
		else
		{
			realContent.setVisibility(View.VISIBLE);
			fakeContent.setVisibility(View.GONE);

			// Real rows are filled through Helper, which receives the shared dots and vote
			// listeners along with the post.
			Helper.fillAdditionalHolderParams(holder, item, this.dotsClickListener, this.voteListener);

			Helper.initHomePostView(convertView, true, holder, this.font, myDisplayedImages, getContext());
			Helper.initHomePostIcons(holder, getContext());

			// Set again on every real bind, because a placeholder bind of this view may have
			// cleared it.
			convertView.setOnClickListener(this.itemClickListener);

			// Uses the same check as the downvote click, so the button is dimmed to half alpha
			// exactly when a tap would only show the toast.
			if (Validator.validateVoteAndMessage(holder.post) == Validator.VoteAndMessageValidator.OK)
			{
				holder.voteDown.setAlpha(1.0f);
			} else {
				holder.voteDown.setAlpha(0.5f);
			}
		}
	}

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    public void setHashtag(String hashtag)
    {
    	this.hashtag = hashtag;
	}

    /**
     * Built by Helper.initHolder and filled by Helper; the adapter stores it as the row's tag and
     * reads the post, likes, vote buttons and separator from it.
     */
    public static class ViewHolder
    {
        public TextView likes;
        public TextView comments;
        public ImageView voteUp;
        public ImageView voteDown;
        public ImageView imageView;
        public ImageView gifView;
        public ImageView imageGifContent;
        public TextView text;
        public View gifParent;
        public View separator;
        public LinearLayout baseView;
        public FrameLayout containerView;

        public float positionY = 0f;
        public View progress;
        public View layoutVote;
        public View layout;
        public Post post;
        public View dotsView;
        public View.OnClickListener dotsClickListener;
        public View.OnClickListener voteListener;
        public int height = 0;
    }
}
