package com.lorvanix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.lorvanix.App;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Assorted helpers: app version, Base64 text, image addresses, dates, colours and bitmaps.
 */
public class Util {

    /**
     * Shown by the colour picker when registration stored no usable colour.
     */
    private static final int DEFAULT_POST_COLOR = Color.DKGRAY;

    /**
     * The manifest's versionCode as text, "0" if the package can't be read.
     */
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("Can't read version code", e);
            return "0";
        }
    }

    /**
     * Decodes Base64 to UTF-8 text. Null gives "".
     */
    public static String decodeBase64(String encoded) {
        if (encoded == null) {
            return "";
        }
        return new String(Base64.decode(encoded, Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    /**
     * At most one decimal, none when it is zero: 2.34 gives "2.3", 5.0 gives "5".
     */
    public static DecimalFormat getDecimalFormat() {
        return new DecimalFormat("0.#");
    }

    /**
     * Image addresses are the base URLs registration stored plus the image name. There is one
     * base per kind, so alt (the retry after a failed load) asks the same address again.
     * An empty name gives null, which the image loader treats as no image.
     */
    public static String cdnUrlForPostPhoto(String name, boolean alt) {
        return buildImageUrl(SharedPrefsUtils.getImagePost(), name);
    }

    public static String cdnUrlForPostPhotoThumb(String name, boolean alt) {
        return buildImageUrl(SharedPrefsUtils.getImagePostThumb(), name);
    }

    public static String cdnUrlForMessagePhotoThumb(String name, boolean alt) {
        return buildImageUrl(SharedPrefsUtils.getImageMessageThumb(), name);
    }

    public static String cdnUrlForMessagePhoto(String name, boolean alt) {
        return buildImageUrl(SharedPrefsUtils.getImageMessage(), name);
    }

    private static String buildImageUrl(String base, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (base.endsWith("/")) {
            return base + name;
        }
        return base + "/" + name;
    }

    /**
     * Short age of an epoch-millisecond time, such as "5m" or "3d".
     */
    public static CharSequence getTimeAgoDate(long ms) {
        return TimeUtil.getTimeShort(ms);
    }

    /**
     * Longer age of an epoch-millisecond time, such as "5 minutes ago", in the device language.
     */
    public static CharSequence getTimeAgoDateLong(long ms) {
        return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * The selectable post colours registration stored, in their order; entries that don't parse
     * or are empty are skipped. Never empty: with none usable it holds one default colour.
     */
    public static int[] getColorsArray(Context context) {
        List<Integer> colors = new ArrayList<>();
        for (String color : SharedPrefsUtils.getSelectableColors()) {
            if (TextUtils.isEmpty(color.trim())) {
                continue;
            }
            try {
                colors.add(Color.parseColor(color.trim()));
            } catch (IllegalArgumentException e) {
                Log.error("Skipping colour " + color, e);
            }
        }
        if (colors.isEmpty()) {
            colors.add(DEFAULT_POST_COLOR);
        }
        int[] result = new int[colors.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = colors.get(i);
        }
        return result;
    }

    /**
     * A new, not yet existing JPEG file in the app's external pictures folder, for the camera or
     * the crop to write to.
     */
    public static File getOutputMediaFile() {
        File dir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * A new bitmap scaled so its longer side is maxSide, keeping the aspect ratio.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxSide) {
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return resizeBitmap(bitmap, width, height);
    }

    /**
     * A new mutable bitmap of exactly width x height with the whole source stretched into it. The
     * source is left as it is, so the caller may recycle both.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
        return result;
    }
}
