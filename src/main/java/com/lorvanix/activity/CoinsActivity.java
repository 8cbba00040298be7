/*
 * Shows the user's score on a full-screen middle coin with underlined text sections, with coins
 * drifting around it. The coin layout's size is only known at the first pre-draw pass. At that
 * point drawCoins places animated and plain coins at random spots, and createAnim sends each one
 * toward a random edge. RestartAnimationListener starts a new leg whenever one ends. The width and
 * height fields, filled in during that pass, bound every random position and target.
 */
package com.lorvanix.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.component.CustomGifView;
import com.lorvanix.util.SharedPrefsUtils;

import java.util.Random;

public class CoinsActivity extends Activity {
    protected RelativeLayout coinsLayout;


    protected int width;
    protected int height;

    /**
     * The four direction codes 0 to 3 are what rand.nextInt(MAX_MOVEMENT_DIRECTIONS) returns, so
     * each draw picks one edge: left, right, top or bottom.
     */
    public static final int RAND_X_MIN_Y = 2;
    public static final int RAND_X_MAX_Y = 3;

    public static final int MIN_X_RAND_Y = 0;
    public static final int MAX_X_RAND_Y = 1;

    /**
     * Side length in pixels for plain coins, also used as the inset that keeps motion targets away
     * from the edges.
     */
    public static final int COIN_SIZE = 50;
    public static final int ANIMATED_COINS = 5;
    public static final int NORMAL_COINS = 15;

    public static final int MAX_MOVEMENT_DIRECTIONS = 4;
    public static final int MIN_ANIMATION_DURATION_IN_MILLISECONDS = 10000;
    public static final int MAX_ANIMATION_DURATION_DELTA_MILLISECONDS = 10000;
    public static final int MAX_SCROLL_TO_BOTTOM_ANIMATION_DURATION_IN_MILLISECONDS = 1500;
    public static final int MAX_SCROLL_TO_BOTTOM_ANIMATION_DURATION_WAITING_IN_MILLISECONDS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins);

        // Must run after setContentView, since it looks up middle_coin_layout in the inflated
        // layout.
        centerMiddleCoin();

        coinsLayout = (RelativeLayout) findViewById(R.id.coins_layout);

        //Layout Observer
        ViewTreeObserver viewTreeObserver = coinsLayout.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so the coins are drawn only once, at the first pass when the
                // layout has a real size.
                coinsLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                width = coinsLayout.getWidth();
                height = coinsLayout.getHeight();

                // width and height must be positive here, because Random.nextInt throws on a bound
                // of zero or less.
                drawCoins();

                //scroll to the bottom
                ObjectAnimator animScrollToBot = ObjectAnimator.ofInt(getScrollView(), "scrollY", height);
                animScrollToBot.setDuration(MAX_SCROLL_TO_BOTTOM_ANIMATION_DURATION_IN_MILLISECONDS);
                animScrollToBot.setStartDelay(MAX_SCROLL_TO_BOTTOM_ANIMATION_DURATION_WAITING_IN_MILLISECONDS);
                animScrollToBot.setInterpolator(new LinearInterpolator());
                animScrollToBot.start();
                // Returning false cancels this frame's drawing, so the next frame already includes
                // the added coins.
                return false;
            }
        });
        // Loaded once from assets and shared by every text view below.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Aller.ttf");


        //Set score on middle coin
        ((TextView) findViewById(R.id.tv_score)).setText(SharedPrefsUtils.getScore());
        ((TextView) findViewById(R.id.tv_score)).setTypeface(tf);

        //Post section
        TextView postView = (TextView) findViewById(R.id.tv_post);
        postView.setText(Html.fromHtml(getString(R.string.post_underlined)));
        postView.setTypeface(tf);

        //Participate section
        TextView participateView = (TextView) findViewById(R.id.tv_participate);
        participateView.setText(Html.fromHtml(getString(R.string.participate_underlined)));
        participateView.setTypeface(tf);

        //Disclaimer section
        TextView disclaimerView = (TextView) findViewById(R.id.tv_disclaimer);
        disclaimerView.setText(Html.fromHtml(getString(R.string.disclaimer_underlined)));
        disclaimerView.setTypeface(tf);

        //H1 title section
        TextView h1Title = (TextView) findViewById(R.id.tv_title);
        h1Title.setTypeface(tf);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void drawCoins() {
        Random rand = new Random();

        //Draw animated coins
        for (int i = 0; i < ANIMATED_COINS; i++) {
            CustomGifView view = (new CustomGifView(this));
            view.setX(rand.nextInt(width));
            view.setY(rand.nextInt(height));
            // Inserting at index i puts each coin before the layout's existing children, so coins
            // are drawn behind them.
            coinsLayout.addView(view, i, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            createAnim(view);
        }

        //Draw Normal coins
        for (int i = 0; i < NORMAL_COINS; i++) {
            ImageView view = (new ImageView(this));

            view.setX(rand.nextInt(width));
            view.setY(rand.nextInt(height));

            view.setImageResource(R.drawable.coin);
            // Plain coins are inserted at indexes 0 to 14 as well, which pushes the five animated
            // coins to 15 to 19. Every coin still stays ahead of the XML children.
            coinsLayout.addView(view, i, new RelativeLayout.LayoutParams(COIN_SIZE, COIN_SIZE));
            createAnim(view);
        }
    }

    public ScrollView getScrollView() {
        return (ScrollView) findViewById(R.id.main_scroll_view);
    }

    // Restarts the coin animation with a new random direction once it ends.
    class RestartAnimationListener implements Animator.AnimatorListener {

        protected View view;

        public RestartAnimationListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Each finished leg starts another, so the coins keep moving until the screen is
            // closed, which ends the chain.
            if (!isFinishing()) {
                // The isFinishing check stops the chain once the activity is closing; otherwise
                // each leg would keep scheduling another.
                createAnim(view);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    private void createAnim(View view) {
        Random rand = new Random();
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.addListener(new RestartAnimationListener(view));
        // nextInt(10000) gives 0 to 9999, so each leg lasts from 10000 to 19999 ms.
        animSetXY.setDuration(rand.nextInt(MAX_ANIMATION_DURATION_DELTA_MILLISECONDS) + MIN_ANIMATION_DURATION_IN_MILLISECONDS);

        ValueAnimator xAnimator = null;
        ValueAnimator yAnimator = null;


        // Each case fixes one axis at an edge and randomizes the other. For example, with width
        // 1080, case 1 sets translationX to 1030 and translationY to a random value from -50 to
        // height-51. setX and setY work through translation, so these targets are measured from
        // the same origin as the starting spot.
        switch (rand.nextInt(MAX_MOVEMENT_DIRECTIONS)) {
            case MIN_X_RAND_Y:
                xAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{COIN_SIZE});
                yAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{rand.nextInt(height) - COIN_SIZE});
                break;
            case MAX_X_RAND_Y:
                xAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{width - COIN_SIZE});
                yAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{rand.nextInt(height) - COIN_SIZE});
                break;
            case RAND_X_MIN_Y:
                xAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{rand.nextInt(width) - COIN_SIZE});
                yAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{COIN_SIZE});
                break;
            case RAND_X_MAX_Y:
                xAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{rand.nextInt(width) - COIN_SIZE});
                yAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{height - COIN_SIZE});
                break;
            // Unreachable, since nextInt(4) only yields 0 to 3 and each value has its own case.
            default:
                break;
        }

        animSetXY.playTogether(xAnimator, yAnimator);

        // A linear interpolator gives constant speed, so chained legs join without slowing down at
        // each end.
        animSetXY.setInterpolator(new LinearInterpolator());
        animSetXY.start();
    }

    // Sizes the middle coin layout to the full screen dimensions.
    protected void centerMiddleCoin()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        RelativeLayout middleCoinLayout = (RelativeLayout) findViewById(R.id.middle_coin_layout);
        // The cast requires middle_coin_layout's parent to be a LinearLayout; any other parent
        // type throws ClassCastException here.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) middleCoinLayout.getLayoutParams();
        // Uses the default display's full pixel size, so the middle coin fills one screen and the
        // content below it starts one screen down.
        lp.width = outMetrics.widthPixels;
        lp.height = outMetrics.heightPixels;
        middleCoinLayout.setLayoutParams(lp);
    }

    public void onCloseClick(View view) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replaces the transition used when this screen leaves with the slide-down animations.
        this.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }
}
