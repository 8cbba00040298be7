package com.lorvanix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap work for the post photo and the map markers. A marker is a pin bitmap with a round image
 * (photo or colour) over its head, shifted down by getShiftImgValue, and optionally the start of
 * the post's text across that image. The boolean filter arguments choose bitmap filtering when
 * images are scaled.
 */
public class BitmapUtils {

    /**
     * Colour of the round image for a post that has no background colour.
     */
    private static final int DEFAULT_MARKER_COLOR = Color.GRAY;

    /**
     * Marker text size before scaling by the screen density.
     */
    private static final float MARKER_TEXT_SIZE_DP = 7;

    /**
     * The image file as a bitmap, or null if it can't be read or decoded.
     */
    public static Bitmap decodeFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.error("Can't read " + path, e);
            return null;
        }
    }

    /**
     * Darkens a mutable bitmap in place with black at the given alpha (0-255), e.g. 51 for 20%.
     */
    public static void applyDarkLightFilterForBitmap(Bitmap bitmap, int alpha) {
        new Canvas(bitmap).drawColor(Color.argb(alpha, 0, 0, 0));
    }

    /**
     * A new bitmap with value (-255..255) added to each colour channel.
     */
    public static Bitmap setBrightness(Bitmap bitmap, int value) {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0});
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * How far below the pin's top edge the round image sits, in pixels (2dp).
     */
    public static int getShiftImgValue(Context context) {
        return Math.round(Util.convertDpToPixel(2, context));
    }

    /**
     * The drawable resource drawn into a new width x height bitmap, or null when the size is
     * empty (e.g. marker dimensions not measured).
     */
    public static Bitmap getMarkerBitmap(Context context, int drawableRes, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Drawable drawable = context.getResources().getDrawable(drawableRes);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(result));
        return result;
    }

    /**
     * The centre square of the source, scaled to size x size and cut to a circle, inside a white
     * ring border pixels wide.
     */
    public static Bitmap getCircularBitmap(Bitmap source, int size, int border, boolean filter) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, paint);

        int side = Math.min(source.getWidth(), source.getHeight());
        float scale = (float) size / side;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.preTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        paint.setFilterBitmap(filter);
        canvas.drawCircle(radius, radius, Math.max(0, radius - border), paint);
        return result;
    }

    /**
     * A new width x height bitmap: the background stretched over it, and the overlay centred
     * across the top, shift pixels down.
     */
    public static Bitmap overlayBitmap(Bitmap background, Bitmap overlay, int width, int height, int shift, boolean filter) {
        Bitmap result = Util.resizeBitmap(background, width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(filter);
        new Canvas(result).drawBitmap(overlay, (width - overlay.getWidth()) / 2f, shift, paint);
        return result;
    }

    /**
     * overlayBitmap with the start of text written across the overlay's middle.
     */
    public static Bitmap overlayBitmap(String text, Bitmap background, Bitmap overlay, int width, int height, int shift,
                                       boolean filter, int border, float density) {
        Bitmap result = overlayBitmap(background, overlay, width, height, shift, filter);
        drawMarkerText(new Canvas(result), text, width / 2f, shift + overlay.getHeight() / 2f,
                overlay.getWidth() - border * 2, density);
        return result;
    }

    /**
     * A copy of the pin with a circle of the given colour ("#rrggbb"; empty gives grey) inside its
     * width less border on each side, shift pixels down, and the start of text across it.
     */
    public static Bitmap overlayColorBitmap(String text, String color, Bitmap pin, int shift, int border, float density,
                                            boolean filter) {
        Bitmap result = Util.resizeBitmap(pin, pin.getWidth(), pin.getHeight());
        Canvas canvas = new Canvas(result);
        float radius = pin.getWidth() / 2f - border;
        float centerY = shift + pin.getWidth() / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(filter);
        paint.setColor(TextUtils.isEmpty(color) ? DEFAULT_MARKER_COLOR : Color.parseColor(color));
        canvas.drawCircle(pin.getWidth() / 2f, centerY, Math.max(0, radius), paint);

        drawMarkerText(canvas, text, pin.getWidth() / 2f, centerY, radius * 2, density);
        return result;
    }

    /**
     * One white line (line breaks become spaces) centred on (centerX, centerY), cut with an
     * ellipsis to maxWidth.
     */
    private static void drawMarkerText(Canvas canvas, String text, float centerX, float centerY, float maxWidth,
                                       float density) {
        if (TextUtils.isEmpty(text) || maxWidth <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(MARKER_TEXT_SIZE_DP * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(density, 0, 0, Color.BLACK);
        String line = TextUtils.ellipsize(text.replace('\n', ' '), paint, maxWidth, TextUtils.TruncateAt.END).toString();
        canvas.drawText(line, centerX, centerY - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
