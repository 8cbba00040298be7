/*
 * Shows one post, passed as the serializable intent extra "post", on a screen that shows its place
 * name, message and either a photo, a solid background color or a GIF, with a map that marks the
 * post's location. onCreate binds the views, sizes the post body from the screen width, works out
 * marker pixel sizes and fills the views, and only then starts the map. The map callback either
 * loads the post photo into a round pin marker or falls back to a colored pin, then centers on the
 * post. myPost and the marker sizes are set in onCreate and read later by the map and image
 * listeners.
 */
package com.lorvanix.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvanix.R;
import com.lorvanix.model.Post;
import com.lorvanix.util.BitmapUtils;
import com.lorvanix.util.Helper;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.Log;
import com.lorvanix.util.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class DeletedPostActivity extends BaseMapActivity {

    @InjectView(R.id.parent)
    ViewGroup vParent;
    @InjectView(R.id.place)
    TextView vPlaceTextView;
    @InjectView(R.id.text)
    TextView vMessageTextView;
    @InjectView(R.id.image)
    ImageView vPhotoImageView;
    @InjectView(R.id.gifParent)
    View vGifParent;
    @InjectView(R.id.gifImageView)
    ImageView vGifImageView;
    @InjectView(R.id.postBodyParent)
    View vPostBodyParent;

    /**
     * Set once in onCreate and read by every listener below, so it must be assigned before
     * initGoogleMap runs.
     */
    private Post myPost;

    /**
     * Pixel sizes passed to BitmapUtils when the pin marker is drawn; width and height may be
     * bumped in onCreate so the width is even.
     */
    private int mMarkerHeightInPx;
    private int mMarkerWidthInPx;
    private int mShiftInPx;
    private int mBorderInPx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deleted_post);
        ButterKnife.inject(this);
        // Must run after ButterKnife.inject, because it reads vPostBodyParent's layout params.
        fixPostBodyHeight();

        // If the extra is missing, myPost is null and the first call on it below throws
        // NullPointerException.
        myPost = (Post) getIntent().getSerializableExtra("post");

        // getDimension returns pixels as a float, and the cast truncates the fraction.
        mMarkerHeightInPx = (int) getResources().getDimension(R.dimen.map_marker_height);
        mMarkerWidthInPx = (int) getResources().getDimension(R.dimen.map_marker_width);

        // Keep the marker width even
        if (mMarkerWidthInPx % 2 == 1) {
            // Density is densityDpi / 160, so for example 213 dpi gives about 1.33. That lies
            // between 1 and 1.5, so an odd width of 27 becomes 28 and the height grows by 2. At
            // any other density the height grows by 1.
            float density = getResources().getDisplayMetrics().densityDpi / 160.0f;
            if (density > 1 && density < 1.5) {
                mMarkerWidthInPx++;
                mMarkerHeightInPx += 2;
            } else {
                mMarkerWidthInPx++;
                mMarkerHeightInPx++;
            }
        }

        mBorderInPx = (int) getResources().getDimension(R.dimen.map_marker_border);
        mShiftInPx = BitmapUtils.getShiftImgValue(this);

        vPlaceTextView.setText(myPost.getPlaceName());
        vMessageTextView.setText(Helper.getMessageFromPost(myPost, true));

        // Priority is as follows. A photo with no background color is loaded into vPhotoImageView.
        // Otherwise, with no GIF, only the background color (if any) is shown. Otherwise the GIF
        // is shown, with the color behind it. A post that has both a photo and a color therefore
        // shows the color, not the photo.
        if (!TextUtils.isEmpty(myPost.getPhoto()) && TextUtils.isEmpty(myPost.getBackgroundColor())) {
            String photoUrl = Util.cdnUrlForPostPhoto(myPost.getPhoto(), false);
            // vPhotoImageView stays in whatever state the layout gives it until
            // myImageLoaderListener makes it visible on completion, failure or cancel.
            ImageUtils.getImageAsync(photoUrl, vPhotoImageView, myImageLoaderListener);
        } else if (myPost.getGifUrl().isEmpty()) {
            if (!TextUtils.isEmpty(myPost.getBackgroundColor())) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // such as one without a leading '#'.
                vPhotoImageView.setBackgroundColor(Color.parseColor(myPost.getBackgroundColor()));
                vPhotoImageView.setVisibility(View.VISIBLE);
            }
        } else if (!TextUtils.isEmpty(myPost.getGifUrl())) {
            ImageUtils.loadGif(myPost.getGifUrl(), vGifImageView);
            vGifParent.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(myPost.getBackgroundColor())) {
                vPhotoImageView.setBackgroundColor(Color.parseColor(myPost.getBackgroundColor()));
                vPhotoImageView.setVisibility(View.VISIBLE);
            }
        }

        // myMapCallbackInterface is a field initializer, so it already holds its listener by the
        // time onCreate runs.
        initGoogleMap(savedInstanceState, myMapCallbackInterface);
    }


    private MapCallbackInterface myMapCallbackInterface = new MapCallbackInterface() {

        @Override
        public void onMapInit(GoogleMap googleMap) {
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setAllGesturesEnabled(true);
            // Must follow setAllGesturesEnabled(true), which also turns rotation on; reversing the
            // order would leave rotation enabled.
            googleMap.getUiSettings().setRotateGesturesEnabled(false);

            // This choice looks only at the photo, unlike onCreate, so a post with both a photo
            // and a color gets a photo marker here.
            if (!TextUtils.isEmpty(myPost.getPhoto())) {
                String imageUrl = Util.cdnUrlForPostPhoto(myPost.getPhoto(), false);
                // Requests a square of marker width on both sides, so the loader can scale the
                // image close to the size the marker uses.
                ImageSize targetSize = new ImageSize(mMarkerWidthInPx, mMarkerWidthInPx);

                ImageUtils.getImageLoader().loadImage(imageUrl, targetSize, myMarkerImageLoaderListener);
            } else {
                addColorMarker(myPost);
            }

            if (!TextUtils.isEmpty(myPost.getLatitudeStr()) && !TextUtils.isEmpty(myPost.getLongitudeStr())) {
                // Centers at zoom level 16, but only when both coordinate strings are non-empty.
                moveTo(new LatLng(myPost.getLatitude(), myPost.getLongitude()), 16);
            }
        }
    };

    private ImageLoadingListener myMarkerImageLoaderListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            // A failed photo load still produces a marker, using the colored pin instead. A
            // cancelled load adds no marker.
            addColorMarker(myPost);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
            // Scales the pink pin to the marker size computed in onCreate. A null result means no
            // marker is added.
            Bitmap backgroundBmp = BitmapUtils.getMarkerBitmap(DeletedPostActivity.this, R.drawable.icon_pink_pin,
                    mMarkerWidthInPx, mMarkerHeightInPx);
            if (backgroundBmp != null) {
                // Crops the loaded photo to the pin's width with the given border, then overlays
                // it and the message on the pin. The density factor is densityDpi / 160, the same
                // as in onCreate.
                Bitmap imgBmp = BitmapUtils.getCircularBitmap(loadedImage, backgroundBmp.getWidth(), mBorderInPx, true);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(myPost.getLatitude(), myPost.getLongitude()))
                        .title(Helper.getMessageFromPost(myPost, true))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils
                                .overlayBitmap(Helper.getMessageFromPost(myPost, true), backgroundBmp, imgBmp,
                                        backgroundBmp.getWidth(), backgroundBmp.getHeight(),
                                        mShiftInPx, true,
                                        mBorderInPx,
                                        getResources().getDisplayMetrics().densityDpi / 160.0f)));

                getGoogleMap().addMarker(markerOptions);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * Anonymous-place posts get no marker at all. Other posts get the pin tinted with the post's
     * background color, with its message as the title.
     */
    public void addColorMarker(Post post) {
        if (!post.isAnonymousPlacePost()) {
            Bitmap pin = BitmapUtils.getMarkerBitmap(this, R.drawable.icon_pink_pin, mMarkerWidthInPx, mMarkerHeightInPx);
            if (pin != null) {

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(post.getLatitude(), post.getLongitude()))
                        .title(Helper.getMessageFromPost(post, true))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils
                                .overlayColorBitmap(Helper.getMessageFromPost(post, true), post.getBackgroundColor(),
                                        pin, mShiftInPx, mBorderInPx,
                                        getResources().getDisplayMetrics().densityDpi / 160.0f, true)));

                getGoogleMap().addMarker(markerOptions);
            }
        }
    }

    /**
     * Sets the post body's height to the screen width minus both side margins. For example, with a
     * 1080 px wide display and a 24 px margin, the height is 1080 - 48 = 1032.
     */
    private void fixPostBodyHeight() {
        int sideMargin = (int) getResources().getDimension(R.dimen.deleted_post_image_side_margin);

        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vPostBodyParent.getLayoutParams();
        // Edits the existing params object in place. This runs in onCreate, before the first
        // layout pass, so the new height is used when the view is first measured.
        layoutParams.height = displaySize.x - sideMargin * 2;
    }

    /**
     * Handles the body photo. Success shows the view and gives the message text a shadow of radius
     * 10. Failure or cancel still shows the view, but with the gray placeholder drawable.
     */
    private ImageLoadingListener myImageLoaderListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            view.setVisibility(View.VISIBLE);
            ((ImageView) view).setImageResource(R.drawable.bg_transparent_gray);
            Log.info("Screenshot loading failed.", failReason.getCause());
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            view.setVisibility(View.VISIBLE);
            vMessageTextView.setShadowLayer(10, 0, 0, getResources().getColor(R.color.item_shadow));
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            view.setVisibility(View.VISIBLE);
            ((ImageView) view).setImageResource(R.drawable.bg_transparent_gray);
        }
    };

    /**
     * Removes the children of vParent, then closes the screen. The signature fits a View click
     * handler.
     */
    public void outerClicked(View view) {
        vParent.removeAllViews();
        finish();
    }

    @Override
    public void onDestroy() {
        // Detaches the children of vParent before the base class tears down the activity.
        vParent.removeAllViews();
        super.onDestroy();
    }

}
