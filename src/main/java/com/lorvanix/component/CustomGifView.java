package com.lorvanix.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import com.lorvanix.R;

/**
 * An animated coin: R.drawable.coin turning about its vertical axis, one turn per TURN_MILLIS.
 * Like a GIF view it redraws itself on every frame while it is shown.
 */
public class CustomGifView extends View {

    private static final long TURN_MILLIS = 1600;
    /**
     * Side used when the coin drawable has no size of its own, the size of the still coins on the
     * coins screen.
     */
    private static final int DEFAULT_SIDE_PX = 50;

    private final Drawable coin;

    public CustomGifView(Context context) {
        super(context);
        coin = context.getResources().getDrawable(R.drawable.coin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = coin.getIntrinsicWidth() > 0 ? coin.getIntrinsicWidth() : DEFAULT_SIDE_PX;
        int height = coin.getIntrinsicHeight() > 0 ? coin.getIntrinsicHeight() : DEFAULT_SIDE_PX;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The visible width of a turning coin follows |cos| of its angle; a sliver stays at edge-on.
        double angle = 2 * Math.PI * (SystemClock.uptimeMillis() % TURN_MILLIS) / TURN_MILLIS;
        float scaleX = Math.max(0.05f, (float) Math.abs(Math.cos(angle)));

        canvas.save();
        canvas.scale(scaleX, 1f, getWidth() / 2f, getHeight() / 2f);
        coin.setBounds(0, 0, getWidth(), getHeight());
        coin.draw(canvas);
        canvas.restore();

        postInvalidateOnAnimation();
    }
}
