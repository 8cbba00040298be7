/*
 * Shows the messages of one chat as three row kinds: date headers for fake messages, the signed-in
 * user's messages on the right, and the other side's on the left. The constructor picks both
 * avatar drawables once from the chat record, giving the author drawable to whichever participant
 * posted the original. getView asks getItemViewType for the row kind, then inflates or reuses the
 * matching layout and holder and fills it. Image messages load a thumbnail and keep the full-size
 * URL in the image's tag, and the shared click listener opens that URL in a separate activity.
 */
package com.lorvanix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.activity.ChatActivityBigImage;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.realm.ChatMessage;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ChatsAdapter extends ArrayAdapter<ChatMessage> {

	/**
	 * Common base so getView can hold either holder kind in one variable.
	 */
	public abstract class ViewHolder {
	}

	public class HeaderViewHolder extends ViewHolder {

		public TextView headerTextView;

		public HeaderViewHolder(View v) {
			headerTextView = (TextView) v.findViewById(R.id.headerTextView);
		}

	}

	public class MessageViewHolder extends ViewHolder {

		public ImageView madeUpAvatar;
		public ImageView chatPostImage;
		public TextView messageTextView;
		public View chatItemEmptyBottom;

		public MessageViewHolder(View v) {
			madeUpAvatar = (ImageView) v.findViewById(R.id.madeUpAvatar);
			chatPostImage = (ImageView) v.findViewById(R.id.chatPostImage);
			// imageListener is an instance field initialised before any getView call, so it is
			// non-null here.
			chatPostImage.setOnClickListener(imageListener);
			messageTextView = (TextView) v.findViewById(R.id.messageTextView);
			chatItemEmptyBottom = v.findViewById(R.id.chatItemEmptyBottom);
		}

	}

	public enum ItemType {

		/**
		 * These numbers are what getItemViewType returns and what getView compares against.
		 */
		Left(-1), Header(0), Right(1);

		private final int value;
		ItemType(int value) { this.value = value; }
		
		public int toInt() {
			return value;
		}
		
	}

	private LayoutInflater myInflater;
	
	private Drawable myMadeUpDrawable;
	private Drawable myCompanionMadeUpDrawable;
	
	/**
	 * Read once; each message's user id is compared to it to choose the right or left side.
	 */
	private String myUserId;

	public ChatsAdapter(Context context, ChatHistory chat) {

		super(context, 0, new ArrayList<ChatMessage>());

		myInflater = LayoutInflater.from(context);

		myUserId = SharedPrefsUtils.getUserId();

		// The "my" avatar comes from name 1 and the companion's from name 2, except that the
		// author drawable replaces whichever participant posted the original; e.g. with user 1 as
		// poster, right-side rows get the author drawable.
		if (chat.getUserId2().equals(chat.getPostUserId())) {
			myCompanionMadeUpDrawable = context.getResources().getDrawable(
					R.drawable.author);
			myMadeUpDrawable = ImageUtils.getMadeUpDrawable(context,
					chat.getUserMadeupName1());
		} else if (chat.getUserId1().equals(chat.getPostUserId())) {
			myMadeUpDrawable = context.getResources().getDrawable(
					R.drawable.author);
			myCompanionMadeUpDrawable = ImageUtils.getMadeUpDrawable(context,
					chat.getUserMadeupName2());
		} else {
			myMadeUpDrawable = ImageUtils.getMadeUpDrawable(context,
					chat.getUserMadeupName1());
			myCompanionMadeUpDrawable = ImageUtils.getMadeUpDrawable(context,
					chat.getUserMadeupName2());
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		View itemView = convertView;

		final int type = getItemViewType(position);
		final ChatMessage chatMessageDto = getItem(position);

		if (type == ItemType.Header.toInt()) {

			if (itemView == null) {

				itemView = myInflater.inflate(R.layout.item_chatmessages_header, parent,
						false);
				viewHolder = new HeaderViewHolder(itemView);
				itemView.setTag(viewHolder);

			} else {
				// Casting the recycled tag assumes the convertView was inflated for the same row
				// kind.
				viewHolder = (HeaderViewHolder) itemView.getTag();
			}

			prepareHeaderView((HeaderViewHolder) viewHolder, chatMessageDto);

		} else {

			// else - either ItemType.Left or ItemType.Right

			int resourceId;
			// Any non-header kind other than Left uses the right-side layout.
			if (type == ItemType.Left.toInt()) {
				resourceId = R.layout.item_chatmessages_left;
			} else {
				resourceId = R.layout.item_chatmessages_right;
			}

			if (itemView == null) {

				itemView = myInflater.inflate(resourceId, parent, false);
				viewHolder = new MessageViewHolder(itemView);
				itemView.setTag(viewHolder);

			} else {
				viewHolder = (MessageViewHolder) itemView.getTag();
			}

			prepareMessageView((MessageViewHolder) viewHolder, chatMessageDto,
					type, position);

		}

		return itemView;

	}

	private void prepareHeaderView(HeaderViewHolder viewHolder,
			ChatMessage chatMessageDto) {
		// Header rows show only the message date.
		viewHolder.headerTextView.setText(chatMessageDto.getMsgDate());
	}

	private void prepareMessageView(MessageViewHolder viewHolder,
			ChatMessage chatMessageDto, int type, int pos) {

		// message type "1" is text, "2" is an image
		String message = Util.decodeBase64(chatMessageDto.getMessage());
		if (chatMessageDto.getMsgType().equals("1")) {
			showImageInItem(viewHolder, false);
			viewHolder.messageTextView.setText(message);
		} else if (chatMessageDto.getMsgType().equals("2")) {
			showImageInItem(viewHolder, true);

			// For image messages the decoded text is the photo name; the thumbnail URL (flag
			// false) is loaded now and the full-size URL (flag true) goes into the tag for the
			// click listener.
			final String urlThumb = Util.cdnUrlForMessagePhotoThumb(message,
					false);
			Log.info("----", " 1 " + urlThumb);
			final String url = Util.cdnUrlForMessagePhoto(message, true);
			Log.info("----", " 2 " + url);
			viewHolder.chatPostImage.setTag(url);

			ImageUtils.getImageAsync(urlThumb, viewHolder.chatPostImage);
		}

		// left or right => picture
		viewHolder.madeUpAvatar
				.setImageDrawable(type == ItemType.Left.toInt() ? myCompanionMadeUpDrawable
						: myMadeUpDrawable);

		// empty bottom element is shown only on the last item
		viewHolder.chatItemEmptyBottom
				.setVisibility(pos == getCount() - 1 ? View.VISIBLE : View.GONE);

	}

	private void showImageInItem(MessageViewHolder viewHolder, boolean isImage) {

		if (isImage) {
			viewHolder.chatPostImage.setVisibility(View.VISIBLE);
			viewHolder.messageTextView.setVisibility(View.GONE);
		} else {
			viewHolder.chatPostImage.setVisibility(View.GONE);
			viewHolder.messageTextView.setVisibility(View.VISIBLE);
		}

	}

	public void setAll(List<ChatMessage> dataSet) {
		// Stops clear and addAll from each notifying, so notifyDataSetChanged sends a single
		// update.
		this.setNotifyOnChange(false);
		clear();
		addAll(dataSet);
		notifyDataSetChanged();
	}
	

	@Override
	public int getViewTypeCount() {
		// Three row kinds: Left, Header and Right.
		return ItemType.values().length;
	}

	@Override
	public int getItemViewType(int position) {

		ChatMessage message = getItem(position);

		// Fake messages become headers; otherwise a user id equal to the stored one gives Right,
		// and any other id gives Left.
		return message.isFakeMessage() ? ItemType.Header.toInt()
				: message.getUserId().equals(myUserId) ? ItemType.Right.toInt()
						: ItemType.Left.toInt();

	}

	
	View.OnClickListener imageListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			final String url = (String)view.getTag();
			// A null or empty tag is ignored; otherwise the full-size URL is passed under the
			// "url" extra.
			if (!TextUtils.isEmpty(url)) {

				Intent bigImageIntent = new Intent(view.getContext(), ChatActivityBigImage.class);
				bigImageIntent.putExtra("url", url);
				view.getContext().startActivity(bigImageIntent);

			}

		}
		
	};

}
