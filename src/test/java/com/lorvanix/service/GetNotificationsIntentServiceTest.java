/*
 * Runs the app's background services under Robolectric and checks what they leave behind: badge
 * and score views on MainActivity, the stored school, the stored city and the GCM id. Robolectric
 * only records the service starts the app asks for, so startRequested pulls the matching recorded
 * intent and drives that service through create and startCommand. The second test points
 * WebUtil.serverUrl at a local socket to hold one poll open, and calls startStandIn again in
 * finally before it checks how the polling thread ended.
 */
package com.lorvanix.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.lorvanix.App;
import com.lorvanix.Const;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.Post;
import com.lorvanix.model.School;
import com.lorvanix.model.UserSettings;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Notification polling, the school refresh, a location fix and the GCM token. */
@RunWith(RobolectricTestRunner.class)
public class GetNotificationsIntentServiceTest extends StandInBackend {

    /** Starts the service the app asked for last, as Android would. */
    static <T extends Service> ServiceController<T> startRequested(Class<T> type) {
        // The shadow of the application holds the queue of recorded startService intents, in the
        // order the app asked for them.
        Application app = (Application) App.getContext();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent;
        // Each pass removes one intent from the queue, so intents for other services are dropped
        // on the way. For example, with LocationService and then GetNotificationsIntentService
        // queued, the first pass discards LocationService and the second returns the wanted
        // intent. The loop waits again before each further read because the wanted start may not
        // have been recorded yet.
        while (!(intent = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(type.getName())) {
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        }
        // create runs onCreate and startCommand(0, 1) runs onStartCommand with no flags and start
        // id 1, the same order the system uses.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static String badge(MainActivity main, int tab) {
        TextView badge = main.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(R.id.new_notifications);
        // A hidden badge reads as "", so equals("1") only passes once the badge is both visible
        // and shows 1.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void pollingUpdatesBadgesScoreAndSchool() {
        MainActivity main = startApp(BOSTON);
        String myId = SharedPrefsUtils.getUserId();
        Post mine = publish("Who wants pizza tonight?", BOSTON);
        // Inside this block another user likes the post and opens a chat on it with one message.
        // That should give the main user one new vote, one new message and a score of 1.
        as("fan", BOSTON, () -> {
            WebUtil.likePostRequest(mine.getPostId(), myId, true);
            ChatHistory chat = WebUtil.getMessageInfoRequest(mine.getPostId(), SharedPrefsUtils.getUserId(), myId, null).getResult();
            WebUtil.sendChatMessageRequest(chat.getHistoryId(), mine.getPostId(), chat.getUserId1(), chat.getUserId2(), "Me!");
        });
        // The user has chosen a school since its data was stored.
        UserSettings settings = new UserSettings();
        // The school id is sent to the server, but the stored School below has only an id and no
        // name. That gap is what the school refresh further down is expected to fill.
        settings.setSchoolId("1");
        WebUtil.getInstance(main).updateUserSettingsRequestResult(settings);
        School stored = new School();
        stored.schoolId = "1";
        SharedPrefsUtils.setSchool(stored);

        ServiceController<GetNotificationsIntentService> polling = startRequested(GetNotificationsIntentService.class);
        try {
            TextView score = main.findViewById(R.id.tv_coins_value);
            waitFor(() -> badge(main, 4).equals("1") && badge(main, 3).equals("1") && score.getText().toString().equals("1"));
            // Tab 0 gets nothing from this setup, so its badge must stay hidden.
            assertEquals("", badge(main, 0));
            // The wait below passes only once the stored school carries the name the server has
            // for id 1.
            startRequested(UpdateSchoolInfoIntentService.class);
            waitFor(() -> "Harbor State University".equals(SharedPrefsUtils.getSchool().schoolName));
        } finally {
            // The service is destroyed in finally so it cannot keep polling after the test has
            // ended.
            polling.destroy();
        }
    }

    @Test
    public void pollingStoppedDuringItsRequestEndsQuietly() throws Exception {
        startApp(BOSTON);
        Throwable[] crash = new Throwable[1];
        Thread poll = null;
        // Port 0 makes the system choose a free port, which is then put into WebUtil.serverUrl.
        try (ServerSocket server = new ServerSocket(0)) {
            // A server that holds the poll's request until the service is gone, then drops it.
            WebUtil.serverUrl = "http://127.0.0.1:" + server.getLocalPort();
            ServiceController<GetNotificationsIntentService> polling = startRequested(GetNotificationsIntentService.class);
            Socket request;
            // Connections whose first request line is not for /notifications/new are closed. The
            // matching one is kept open without any reply, so the polling thread stays blocked
            // inside its request.
            while (!new BufferedReader(new InputStreamReader((request = server.accept()).getInputStream())).readLine().contains("/notifications/new")) {
                request.close();
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The thread whose stack shows performTask is the one making the poll; if more
                // than one matches, the last one found is kept.
                poll = Arrays.toString(thread.getStackTrace()).contains("GetNotificationsIntentService.performTask") ? thread : poll;
            }
            // Anything the thread throws and does not catch lands in crash, which is checked at
            // the end.
            poll.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
            // The service is destroyed first and the socket closed afterwards, so the request
            // fails only after the service is gone.
            polling.destroy();
            request.close();
        } finally {
            startStandIn();
        }
        // The join waits at most 20 seconds. isAlive being false means the thread finished within
        // that time, and crash being null means nothing escaped it.
        poll.join(20000);
        assertFalse(poll.isAlive());
        assertNull(crash[0]);
    }

    @Test
    public void locationFixAndGcmTokenReachTheServer() {
        MainActivity main = startApp(BOSTON);
        // The fused location provider hands each fix to LocationService in this extra.
        Location fix = new Location("gps");
        // These are Chicago's coordinates, which the wait below expects to be resolved into the
        // stored city name.
        fix.setLatitude(41.8781);
        fix.setLongitude(-87.6298);
        Intent intent = new Intent(main, LocationService.class).putExtra("com.google.android.location.LOCATION", fix);
        Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        waitFor(() -> SharedPrefsUtils.getUserCityLocation().getLocationAsString().equals("Chicago"));
        assertEquals("Lakeside College", WebUtil.getInstance(main).getNearbySchoolRequest().getResult().get(0).schoolName);

        // The app saves a GCM id on its own schedule, so the test waits until one is stored.
        waitFor(() -> !SharedPrefsUtils.getGcmId().isEmpty());
        // Registering again with this device's id returns the server's copy of the user, so a
        // matching gcm_id shows the token reached the server.
        assertEquals(SharedPrefsUtils.getGcmId(), WebUtil.getInstance(main).registerRequest(Const.generateDeviceId(main),
                "41.8781", "-87.6298").getResult().getUser().getGcm_id());
    }
}
