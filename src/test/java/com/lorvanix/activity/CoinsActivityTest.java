package com.lorvanix.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvanix.App;
import com.lorvanix.Const;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.component.CustomGifView;
import com.lorvanix.model.Post;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The score in the home header opens the coins screen, which shows the user's score. */
@RunWith(RobolectricTestRunner.class)
public class CoinsActivityTest extends StandInBackend {

    @Test
    public void scoreOpensTheCoinsScreenWithTheScore() {
        // The app's own user posts; two others vote the post up, so the score is 2.
        Post[] mine = new Post[1];
        as(Const.generateDeviceId(App.getContext()), BOSTON, () -> mine[0] = publish("Sunny on the common", BOSTON));
        for (int i = 0; i < 2; i++) {
            as("voter-" + UUID.randomUUID(), BOSTON,
                    () -> WebUtil.likePostRequest(mine[0].getPostId(), mine[0].getUserId(), true));
        }

        MainActivity main = startApp(BOSTON);
        TextView header = main.findViewById(R.id.tv_coins_value);
        assertEquals("2", header.getText().toString());
        ((View) header.getParent()).performClick();

        // The coins move forever: frames come only as the clock is run on, here for 3.2 s.
        ShadowChoreographer.setPaused(true);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CoinsActivity.class.getName(), next.getComponent().getClassName());
        CoinsActivity coins = Robolectric.buildActivity(CoinsActivity.class, next).setup().get();
        for (int frame = 0; frame < 200; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }

        assertEquals("2", ((TextView) coins.findViewById(R.id.tv_score)).getText().toString());
        int animated = 0;
        ViewGroup layout = coins.findViewById(R.id.coins_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            animated += layout.getChildAt(i) instanceof CustomGifView ? 1 : 0;
        }
        assertEquals(CoinsActivity.ANIMATED_COINS, animated);
        // Opened, the screen has scrolled down to the texts below the coin.
        ScrollView scroll = coins.getScrollView();
        assertEquals(scroll.getChildAt(0).getHeight() - scroll.getHeight(), scroll.getScrollY());

        // Closed, the coins finish their legs (20 s at most) and then stay where they are.
        coins.onCloseClick(null);
        String still = "";
        for (int second = 0; second < 25; second++) {
            still = second == 21 ? positions(layout) : still;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(still, positions(layout));
    }

    private static String positions(ViewGroup layout) {
        StringBuilder positions = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            positions.append(layout.getChildAt(i).getTranslationX()).append(',').append(layout.getChildAt(i).getTranslationY()).append(' ');
        }
        return positions.toString();
    }
}
