/*
 * Shows a dimmed overlay with a clear band over a screen region. The region's position arrives as
 * intent extras, along with the post shown there. Three stacked views make the overlay: a dim
 * strip above, the clear band, and a dim area filling the rest. Touching either dim view empties
 * the layout and closes the overlay. Clicking the band opens PostDetailsActivity for the same post
 * and also closes it.
 */
package com.lorvanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvanix.LorvanixApplication;
import com.lorvanix.R;
import com.lorvanix.model.Post;
import com.lorvanix.service.GetNotificationsIntentService;
import com.lorvanix.util.CrashReporter;
import com.lorvanix.util.Feedback;

public class GifHighlightActivity extends Activity {
    public static final int SEPARATOR_SIZE = 2;
    private LinearLayout parent;
    private Post post;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_highlight_gif);
        post = (Post) getIntent().getSerializableExtra("post");

        CrashReporter crashReporter = new CrashReporter(this,
                "Error: " + getPackageName() + " (" + Feedback.getPackageVersion(getApplicationContext()) + ")");
        // The default uncaught exception handler is static, so this applies to every thread in the
        // process that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);

        int top = getIntent().getIntExtra("top", 0);
        // The band is made SEPARATOR_SIZE pixels shorter than the reported height, so a height
        // extra of 402 gives 400.
        int height = getIntent().getIntExtra("height", 0) - SEPARATOR_SIZE;
        int margin = getIntent().getIntExtra("margin", 0);
        int contentViewHeight = getIntent().getIntExtra("contentViewHeight", 0);

        parent = (LinearLayout) findViewById(R.id.parent);
        View topDimView = new View(this);

        // When the margin exceeds top, the strip is clamped to zero and the band loses the overlap
        // instead. For example, top 100 and margin 150 give a strip of 0 and turn a band of 400
        // into 350.
        int firstViewHeight = top - margin;
        if (firstViewHeight < 0)
            firstViewHeight = 0;
        if (margin > top)
            height = height - (margin - top);

        int tabsHeight = (int) getResources().getDimension(R.dimen.tab_height);

        // Keeps strip plus band above the tab bar. With contentViewHeight 1000, a tab height of
        // 100 and a strip of 0, a band of 950 is cut to 900.
        if (firstViewHeight + height > contentViewHeight - tabsHeight)
            height = contentViewHeight - tabsHeight - firstViewHeight;


        topDimView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                firstViewHeight));
        topDimView.setBackgroundColor(getResources().getColor(R.color.gif_darkness));
        topDimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                parent.removeAllViews();
                finish();
                // Returning false leaves the touch unconsumed; the activity is already finishing
                // by then.
                return false;
            }
        });
        View bandView = new View(this);
        bandView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height));
        bandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GifHighlightActivity.this, PostDetailsActivity.class);
                intent.putExtra("post", post);
                startActivity(intent);
                finish();
            }
        });

        // As the last child with a MATCH_PARENT height, this view takes the space left below the
        // band.
        View bottomDimView = new View(this);
        bottomDimView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        bottomDimView.setBackgroundColor(getResources().getColor(R.color.gif_darkness));
        bottomDimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                parent.removeAllViews();
                finish();
                return false;
            }
        });

        // The order of adding fixes the stacking: strip, then band, then the remaining dim area.
        parent.addView(topDimView);
        parent.addView(bandView);
        parent.addView(bottomDimView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GetNotificationsIntentService.startServiceIfNeeded(this);
        LorvanixApplication.get(this).activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LorvanixApplication.get(this).activityPaused();
    }

    @Override
    public void onBackPressed() {
        parent.removeAllViews();
        super.onBackPressed();
    }
}
