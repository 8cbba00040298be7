/*
 * Binds a list of Notification models to rows that show an avatar or vote arrows, a caption chosen
 * by type, a relative time, a count of other people and a preview thumbnail. getView takes the
 * row's ViewHolder from the view's tag, calls setLeftDrawable and setRightDrawable, and then fills
 * the text fields. The preview is loaded through the shared image loader with two listeners in a
 * chain. If the first load fails, the first listener retries with a second CDN URL built from the
 * image name stored as the preview's tag. If that load also fails, the second listener shows the
 * gray background. The type, subtype, date and count fields are converted with Integer.valueOf or
 * Long.valueOf, so a value that is not numeric throws NumberFormatException while the row is
 * bound.
 */
package com.lorvanix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.model.Notification;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class NotificationsAdapter extends BaseAdapter {

    /**
     * Holds the image name of the preview bound most recently; all rows share it, and every bind
     * that has a picture overwrites it.
     */
    protected String imageName;

    private List<Notification> myDataSet;
    private Context myContext;
    private LayoutInflater myInflater;

    public NotificationsAdapter(Context context, List<Notification> dataSet) {
        myContext = context;
        myInflater = LayoutInflater.from(myContext);
        myDataSet = dataSet;
    }

    @Override
    public int getCount() {
        return myDataSet.size();
    }

    @Override
    public Object getItem(int i) {
        return myDataSet.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Notification item = myDataSet.get(position);
        ViewHolder viewHolder;

        if(v==null) {
            v = myInflater.inflate(R.layout.news_list_item, parent, false);
            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        setLeftDrawable(viewHolder, item);
        setRightDrawable(viewHolder, item);

        viewHolder.caption.setText(resolveCaptionByType(Integer.valueOf(item.getType())));
        // The date is read as seconds and scaled to milliseconds before it is formatted relative
        // to now; for example, 90 becomes 90000.
        viewHolder.time.setText(Util.getTimeAgoDate(Long.valueOf(item.getDate())*1000));

        // The count includes the first person, so only the rest are shown: 3 gives 2 in the others
        // text, while 1 or 0 hides the field.
        final int extraCount = Integer.valueOf(item.getStraightCount()) -1;
        if (extraCount > 0) {
            String extraFormat = myContext.getString(R.string.news_item_others);
            viewHolder.extra.setText(String.format(extraFormat, extraCount));
            viewHolder.extra.setVisibility(View.VISIBLE);
        } else {
            // Clearing and hiding the field is needed because a recycled row may still show an
            // earlier count.
            viewHolder.extra.setText("");
            viewHolder.extra.setVisibility(View.GONE);
        }

        // A keyed tag stores the position separately from the ViewHolder tag, so both can be read
        // from the same row.
        v.setTag(R.id.pulltorefresh_item_position_key, position);
        return v;
    }

    private String resolveCaptionByType(int type) {
        // Starts from the replied caption, so any type not listed below, such as 7, also shows it;
        // types 11 and 16 share one caption.
        int captionStringResId = R.string.news_item_type_someone_replied;
        switch(type) {
            case 0:
                captionStringResId = R.string.news_item_type_someone_voted;
                break;
            case 1:
                captionStringResId = R.string.news_item_type_someone_commented;
                break;
            case 2:
                captionStringResId = R.string.news_item_type_author_mentioned_you;
                break;
            case 3:
                captionStringResId = R.string.news_item_type_someone_mentioned_you;
                break;
            case 4:
                captionStringResId = R.string.news_item_type_someone_liked_comment;
                break;
            case 5:
                captionStringResId = R.string.news_item_type_someone_liked_board_post;
                break;
            case 9:
                captionStringResId = R.string.news_item_type_someone_replied;
                break;
            case 11:
                captionStringResId = R.string.news_item_type_author_commented_their_post;
                break;
            case 15:
                captionStringResId = R.string.news_item_someone_replied_to_a_post_you_commented;
                break;
            case 16:
                captionStringResId = R.string.news_item_type_author_commented_their_post;
                break;
        }

        return myContext.getString(captionStringResId);
    }

    private void setLeftDrawable(ViewHolder holder, Notification notif) {
        int type = Integer.valueOf(notif.getType());
        int subType = Integer.valueOf(notif.getSubType());

        // Type 0 replaces the avatar with the up and down arrows. Subtype 0 highlights up and
        // subtype 1 highlights down. Any other subtype leaves the arrow images as the recycled row
        // had them.
        if(type==0) {
            holder.avatar.setVisibility(View.GONE);
            holder.notifArrows.setVisibility(View.VISIBLE);
            if(subType==0){
                holder.arrowUp.setImageResource(R.drawable.noti_up_sel);
                holder.arrowDown.setImageResource(R.drawable.noti_down_nor);
            } else if(subType==1){
                holder.arrowUp.setImageResource(R.drawable.noti_up_nor);
                holder.arrowDown.setImageResource(R.drawable.noti_down_sel);
            }
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.notifArrows.setVisibility(View.GONE);
        }

        // Types 4 and 5 always show a heart. Other non-zero types use the icon named by the
        // notification, and when no drawable comes back the layout's default avatar.
        if (type==4 || type==5) {
            holder.avatar.setImageResource(R.drawable.ic_heart);
        }else if(type!=0) {
            Drawable avatarDrawable = ImageUtils.getMadeUpDrawable(myContext, notif.getIconName());
            if (avatarDrawable != null) {
                holder.avatar.setImageDrawable(avatarDrawable);
            } else {
                holder.avatar.setImageResource(R.drawable.author);
            }
        }
    }

    private void setRightDrawable(ViewHolder holder, Notification notif) {
        // The preview is made visible first because an earlier bind of this recycled row may have
        // left it invisible.
        holder.preview.setVisibility(View.VISIBLE);
        if (notif.type.equals("5"))
        {
            holder.preview.setImageResource(R.drawable.icon_pink_pin);
        }
        else
        {
            // The gray background shows while the thumbnail loads.
            holder.preview.setImageResource(R.drawable.bg_transparent_gray);
            if (!TextUtils.isEmpty(notif.picInfo)) {
                this.imageName = notif.picInfo;
                // the tag keeps the image name for the fallback load in myImageLoaderListener
                holder.preview.setTag(this.imageName);
                // The first attempt uses the false form of the thumbnail URL;
                // myImageLoaderListener retries with the true form.
                String imagePath = Util.cdnUrlForPostPhotoThumb(notif.picInfo, false);
                ImageUtils.getImageLoader().displayImage(imagePath, holder.preview, myImageLoaderListener);
            } else {
                // With no picture name, the slot is made INVISIBLE rather than GONE, so it still
                // takes up its space in the row.
                holder.preview.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Looks up each child view once, when the row is inflated, so later binds reuse these
     * references instead of searching the layout again.
     */
    public class ViewHolder{
        public ImageView avatar;
        public View notifArrows;
        public ImageView arrowUp;
        public ImageView arrowDown;
        public TextView caption;
        public TextView time;
        public ImageView preview;
        public TextView extra;

        public ViewHolder(View v) {
            avatar = (ImageView) v.findViewById(R.id.notifAvatar);
            notifArrows = v.findViewById(R.id.notifArrows);
            arrowUp = (ImageView) v.findViewById(R.id.arrowUp);
            arrowDown = (ImageView) v.findViewById(R.id.arrowDown);
            caption = (TextView) v.findViewById(R.id.notifCaption);
            time = (TextView) v.findViewById(R.id.timeAgoTextView);
            preview = (ImageView) v.findViewById(R.id.notifPreview);
            extra = (TextView) v.findViewById(R.id.notifExtra);
        }
    }

    private ImageLoadingListener myImageLoaderListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            // Builds the second URL from the image name that setRightDrawable put in the view's
            // tag and retries with the auxiliary listener, so a second failure ends in that
            // listener and does not come back here.
            ImageView imageView = (ImageView) view;
            String imagePath = Util.cdnUrlForPostPhotoThumb((String)view.getTag(), true);
            ImageUtils.getImageLoader().displayImage(imagePath, imageView, myImageLoaderListenerAux);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    };

    private ImageLoadingListener myImageLoaderListenerAux = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            // Both URLs have failed, so the gray background is shown in place of a thumbnail.
            ImageView imageView = (ImageView) view;
            imageView.setImageResource(R.drawable.bg_transparent_gray);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    };
}
