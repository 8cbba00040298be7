/*
 * Binds chat-summary records into list rows and reuses each row's cached view lookups. Each row
 * shows the unread count for whichever participant is the signed-in user, plus the other side's
 * name and avatar, or an author label when that side posted the original. It also shows a relative
 * time and the decoded last message. The post preview goes through two image loads: the first URL,
 * then on failure a second URL built with the other flag, whose own failure hides the preview.
 * Delete and block views share one caller-supplied listener and carry the row's record as their
 * tag, and setAll replaces the whole list with a single change notification.
 */
package com.lorvanix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryAdapter extends ArrayAdapter<ChatHistory> {

	/**
	 * Caches the row's child views; it is stored as the row's plain tag so recycled rows skip
	 * findViewById.
	 */
	public class ViewHolder {

		public ImageView madeUpAvatar;
		public TextView nameTextView;
		public TextView timeAgoTextView;
		public TextView chatLastMessage;
		public ImageView chatPostPreview;
		public TextView chatNotifications;
		public TextView tvDelete;
		public TextView tvBlock;

		public ViewHolder(View v) {
			madeUpAvatar = (ImageView) v.findViewById(R.id.madeUpAvatar);
			nameTextView = (TextView) v.findViewById(R.id.nameTextView);
			timeAgoTextView = (TextView) v.findViewById(R.id.timeAgoTextView);
			chatLastMessage = (TextView) v.findViewById(R.id.chatLastMessage);
			chatPostPreview = (ImageView) v.findViewById(R.id.chatPostPreview);
			chatNotifications = (TextView) v
					.findViewById(R.id.new_notifications);

			tvDelete = (TextView) v.findViewById(R.id.tv_chat_history_delete);
			tvBlock = (TextView) v.findViewById(R.id.tv_chat_history_block);
		}

	}

	/**
	 * Overwritten on every getView, so it only holds the photo of the most recently bound row.
	 */
	public String imageName;

	private Context context;
	private LayoutInflater myInflater;
	private View.OnClickListener onDeleteBlockClickListener;

	public ChatHistoryAdapter(Context context,
			View.OnClickListener onDeleteBlockClickListener) {
		// Resource 0 is unused because getView inflates its own layout; the list stays empty until
		// setAll.
		super(context, 0, new ArrayList<ChatHistory>());
		this.context = context;
		this.myInflater = LayoutInflater.from(context);
		this.onDeleteBlockClickListener = onDeleteBlockClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View itemView = convertView;
		final ChatHistory chatHistory = getItem(position);

		ViewHolder viewHolder = null;
		if (itemView == null) {

			itemView = myInflater.inflate(R.layout.item_chathistory_list,
					parent, false);

			viewHolder = new ViewHolder(itemView);

			itemView.setTag(viewHolder);

		} else {
			// The keyed tag set at the end of getView uses a separate slot, so the plain tag still
			// holds the ViewHolder.
			viewHolder = (ViewHolder) itemView.getTag();
		}

		// New-message counts are numeric strings: "3" shows the badge with 3, "0" makes it
		// INVISIBLE so it keeps its space, and a non-numeric value throws NumberFormatException.
		// If both ids match the user, the second block's result wins.
		if (chatHistory.getUserId1().equals(SharedPrefsUtils.getUserId())) {
			if (Integer.parseInt(chatHistory.getNewMsg1()) > 0) {
				viewHolder.chatNotifications.setVisibility(View.VISIBLE);
				viewHolder.chatNotifications.setText(chatHistory.getNewMsg1());
			} else {
				viewHolder.chatNotifications.setVisibility(View.INVISIBLE);
			}
		}

		if (chatHistory.getUserId2().equals(SharedPrefsUtils.getUserId())) {
			if (Integer.parseInt(chatHistory.getNewMsg2()) > 0) {
				viewHolder.chatNotifications.setVisibility(View.VISIBLE);
				viewHolder.chatNotifications.setText(chatHistory.getNewMsg2());
			} else {
				viewHolder.chatNotifications.setVisibility(View.INVISIBLE);
			}
		}
		String name;
		Drawable madeUpDrawable;
		// When the second participant posted the original, the row shows "Author" and the author
		// drawable instead of that participant's made-up name.
		if (chatHistory.getUserId2().equals(chatHistory.getPostUserId())) {
			name = "Author";
			madeUpDrawable = getContext().getResources().getDrawable(
					R.drawable.author);
		} else {
			name = chatHistory.getUserMadeupName2();
			madeUpDrawable = ImageUtils.getMadeUpDrawable(getContext(),
					chatHistory.getUserMadeupName2());
		}

		viewHolder.nameTextView.setText(name);
		viewHolder.madeUpAvatar.setImageDrawable(madeUpDrawable);

		// The stored date is in seconds and is turned into milliseconds, e.g. "120" becomes
		// 120000; a non-numeric string throws NumberFormatException.
		viewHolder.timeAgoTextView.setText(Util.getTimeAgoDate(Long
				.valueOf(chatHistory.getLastMsgDate()) * 1000));
		// The last message is stored Base64 encoded.
		viewHolder.chatLastMessage.setText(Util.decodeBase64(chatHistory
				.getLastMsg()));

		// Clears the last image before the async load, so a recycled row does not show a stale
		// preview, and shows the preview again where a failed load of another chat hid it.
		viewHolder.chatPostPreview
				.setImageResource(R.drawable.bg_transparent_gray);
		viewHolder.chatPostPreview.setVisibility(View.VISIBLE);
		// The shared listener reads these tags to know which chat a tap belongs to.
		viewHolder.tvBlock.setOnClickListener(onDeleteBlockClickListener);
		viewHolder.tvBlock.setTag(chatHistory);
		viewHolder.tvDelete.setOnClickListener(onDeleteBlockClickListener);
		viewHolder.tvDelete.setTag(chatHistory);
		
		imageName = chatHistory.getPhoto();
		String imageUrl = Util.cdnUrlForPostPhotoThumb(chatHistory.getPhoto(), false);

		// The photo name in the tag lets the listeners rebuild this row's URLs after a failure or
		// cancel.
		viewHolder.chatPostPreview.setTag(chatHistory.getPhoto());
		// The first attempt uses the URL built with the flag false.
		ImageUtils.getImageLoader().displayImage(imageUrl, viewHolder.chatPostPreview, myImageLoaderListener);
		
		itemView.setTag(R.id.pulltorefresh_item_position_key, position);

		return itemView;

	}
	
	private ImageLoadingListener myImageLoaderListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason arg) {
			// Retries with the flag true for the photo the row currently holds, and hands over to
			// the second listener.
			String imageUrl = Util.cdnUrlForPostPhotoThumb((String) view.getTag(), true);
			ImageUtils.getImageLoader().displayImage(imageUrl, (ImageView) view, myImageLoaderListenerAux);			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(bitmap);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			// A load is cancelled when its row was recycled for another chat, whose preview stays.
			if (imageUri.equals(Util.cdnUrlForPostPhotoThumb((String) view.getTag(), false))) {
				view.setVisibility(View.GONE);
			}
		}

	};

	/**
	 * Second stage: a failed load here hides the preview until getView makes it visible again on
	 * the next bind.
	 */
	private ImageLoadingListener myImageLoaderListenerAux = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason arg) {
			view.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(bitmap);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			// Hides the preview only when the cancelled URL is still the true-flag URL of the
			// row's current photo.
			if (imageUri.equals(Util.cdnUrlForPostPhotoThumb((String) view.getTag(), true))) {
				view.setVisibility(View.GONE);
			}
		}

	};
	

	public void setAll(List<ChatHistory> collection) {
		// Stops clear and addAll from each notifying; ArrayAdapter's notifyDataSetChanged then
		// sends one notification and turns auto-notify back on.
		this.setNotifyOnChange(false);
		clear();
		addAll(collection);
		notifyDataSetChanged();
	}

}
