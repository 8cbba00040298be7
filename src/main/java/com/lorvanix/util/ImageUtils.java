package com.lorvanix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.lorvanix.App;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image loading over Universal Image Loader, plus a few image helpers.
 */
public class ImageUtils {

    private static final int FADE_IN_MILLIS = 300;

    private static final int GIF_FRAME_MILLIS = 40;

    /**
     * Initialises the loader on first use, caching in memory and on disk by default.
     */
    public static synchronized ImageLoader getImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            imageLoader.init(new ImageLoaderConfiguration.Builder(App.getContext())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
        return imageLoader;
    }

    public static void getImageAsync(String url, ImageView imageView) {
        getImageLoader().displayImage(url, imageView);
    }

    public static void getImageAsync(String url, ImageView imageView, ImageLoadingListener listener) {
        getImageLoader().displayImage(url, imageView, listener);
    }

    public static void getImageAsync(String url, ImageView imageView, DisplayImageOptions options,
                                     ImageLoadingListener listener) {
        getImageLoader().displayImage(url, imageView, options, listener);
    }

    /**
     * The default caching, with the image fading in when shown.
     */
    public static DisplayImageOptions getOptionsWithFadeIn() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(FADE_IN_MILLIS))
                .build();
    }

    /**
     * Shows the GIF's first frame as soon as it is loaded, then plays it from the loader's disk
     * copy. If that copy can't be decoded as a movie, the first frame stays.
     */
    public static void loadGif(String url, ImageView imageView) {
        getImageLoader().displayImage(url, imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                File file = DiskCacheUtils.findInCache(imageUri, getImageLoader().getDiskCache());
                Movie movie = file == null ? null : Movie.decodeFile(file.getPath());
                if (movie != null && movie.width() > 0 && movie.height() > 0) {
                    ((ImageView) view).setImageDrawable(new GifDrawable(movie));
                }
            }
        });
    }

    /**
     * Height of the system status bar in pixels, 0 if the platform doesn't define one.
     */
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Writes the bitmap as JPEG to name.jpg in the app's cache folder, replacing an earlier file of
     * that name. Returns the file's path, or null if it can't be written.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String name) {
        File file = new File(App.getContext().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.error("Can't save bitmap " + name, e);
            return null;
        }
    }

    /**
     * The avatar for a made-up name, from assets Madeups/name.png, or null if there is none.
     */
    public static Drawable getMadeUpDrawable(Context context, String name) {
        try (InputStream in = context.getAssets().open("Madeups/" + name + ".png")) {
            return Drawable.createFromStream(in, null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Plays a Movie in a loop, stretched to the drawable's bounds, while the drawable is shown.
     */
    private static class GifDrawable extends Drawable implements Runnable {
        private final Movie movie;
        private final long startTime = SystemClock.uptimeMillis();

        GifDrawable(Movie movie) {
            this.movie = movie;
        }

        @Override
        public void draw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            int duration = movie.duration();
            movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / (float) movie.width(), getBounds().height() / (float) movie.height());
            movie.draw(canvas, 0, 0);
            canvas.restore();
            if (duration > 0) {
                scheduleSelf(this, now + GIF_FRAME_MILLIS);
            }
        }

        @Override
        public void run() {
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return movie.width();
        }

        @Override
        public int getIntrinsicHeight() {
            return movie.height();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
