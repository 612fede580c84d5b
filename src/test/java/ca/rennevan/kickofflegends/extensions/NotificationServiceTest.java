/*
 * Runs NotificationService by hand under Robolectric, which records the app's requests to start a
 * service but does not run it. startedService reads the latest such request from the shadow
 * application. runStartedService creates the service on its first call and delivers each start
 * command to that one instance, as Android would. The first test drives the main screen into the
 * background and back with Instrumentation lifecycle calls, pushes notification:refresh events
 * from device.server and counts what the shadow NotificationManager has posted. The second sends a
 * boot broadcast to the start receiver.
 */
package ca.rennevan.kickofflegends.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.extensions.notifications.NotificationService;
import ca.rennevan.kickofflegends.extensions.notifications.NotificationServiceStartReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import device.Device;

/** Background notifications (B1 to B5, B7), from the app's start against the game server stand-in. */
public class NotificationServiceTest extends SignedInTest {
    /**
     * Holds one friendship_request notification; the test later changes its id to make a second,
     * distinct one.
     */
    private static final String REQUEST = "[{\"id\":530,\"user_id\":1,\"created_at\":\"2024-05-01T10:00:00.000Z\","
            + "\"type\":\"friendship_request\",\"params\":{\"user_id\":3,\"user_first_name\":\"Cleo\","
            + "\"user_last_name\":\"Newcomer\",\"user_avatar\":\"u3.png\"}}]";

    /** B1 to B5: in the background pushed notifications show, a removed one goes, a tap opens the app; not in front. */
    @Test
    public void inTheBackgroundPushedNotificationsShow() throws Exception {
        start();
        // Waiting for the first status-change means the socket is up before the lifecycle is
        // driven.
        assertTrue(device.waitFor(() -> device.server.requests().contains("SOCKET status-change"), 10000));
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);                         // Home: the app goes to the background
        // Going to the background makes the app ask for the service, and the command it asked for
        // is delivered here; the status then turns to connected_phone.
        runStartedService();
        assertTrue(device.waitFor(() -> "\"connected_phone\"".equals(device.server.lastBody("SOCKET status-change")), 10000));

        device.server.push("notification:refresh", REQUEST);
        assertTrue(device.waitFor(() -> notifications().getAllNotifications().size() == 1, 10000));
        Notification shown = notifications().getAllNotifications().get(0);
        // The notification text begins with the requester's first and last names from params.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Cleo Newcomer"));
        device.server.push("test_connectivity", "{\"tag\":\"probe-1\"}");
        // The service answers a test_connectivity push by sending the same body back as
        // lobby:test_connectivity.
        assertTrue(device.waitFor(() -> "{\"tag\":\"probe-1\"}".equals(device.server.lastBody("SOCKET lobby:test_connectivity")), 10000));
        device.server.push("notification:refresh", "[]");
        // A refresh carrying an empty list must remove the notification shown for the earlier one.
        assertTrue(device.waitFor(() -> notifications().getAllNotifications().isEmpty(), 10000));

        device.server.push("notification:refresh", REQUEST);
        assertTrue(device.waitFor(() -> notifications().getAllNotifications().size() == 1, 10000));
        // Sending the content intent does what a tap does; the activity it starts is read from the
        // shadow application's queue of started activities.
        notifications().getAllNotifications().get(0).contentIntent.send();
        Intent opened = shadowOf(device.app).getNextStartedActivity();
        assertEquals(KolMainActivity.class.getName(), opened.getComponent().getClassName());

        android.callActivityOnRestart(main);
        android.callActivityOnStart(main);                        // back in front: no more pop-ups
        android.callActivityOnResume(main);
        // Back in front, the app asks for the service again, and this new command reaches the same
        // service instance.
        runStartedService();
        device.server.push("notification:refresh", "[]");
        // The list is cleared first and the next request gets id 531. A notification would then be
        // new, not a repeat of 530.
        device.server.push("notification:refresh", REQUEST.replace("530", "531"));
        // The condition never holds, so waitFor simply lets two seconds pass. A late notification
        // has that long to appear before the count is checked.
        device.waitFor(() -> false, 2000);
        assertEquals(0, notifications().getAllNotifications().size());
    }

    /** B7: a broadcast to NotificationServiceStartReceiver starts the service. */
    @Test
    public void aBroadcastStartsTheService() throws Exception {
        // Here the app is not launched: the device is built signed in, and only the receiver runs.
        device = Device.signedIn();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(device.app, NotificationServiceStartReceiver.class));
        // Runs one short waitFor round, of at most 100 ms, before the started services are read.
        device.waitFor(() -> true, 100);
        Intent started = startedService();
        assertEquals("on", started.getStringExtra("cmd"));
    }

    /** Runs the service the app asked Android to start, with that intent, as Android does. */
    private void runStartedService() {
        Intent intent = startedService();
        // The service is created only on the first call, so onCreate runs once and later commands
        // go to the same instance.
        if (service == null) {
            service = Robolectric.buildService(NotificationService.class, intent).create();
        }
        // Each command gets the next startId, 1, 2 and so on, with no flags.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** The latest start of NotificationService the app asked for (other libraries start their own services). */
    private Intent startedService() {
        Intent last = null;
        // getNextStartedService removes what it returns, so the loop empties the queue and keeps
        // the last NotificationService start. A later call sees only starts made since this one.
        for (Intent intent; (intent = shadowOf(device.app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(NotificationService.class.getName())) {
                last = intent;
            }
        }
        // Fails the test when the app never asked for NotificationService.
        assertTrue(last != null);
        return last;
    }

    /**
     * Stays null until the first runStartedService and is then kept, so one instance receives
     * every command.
     */
    private org.robolectric.android.controller.ServiceController<NotificationService> service;
    private int startId;

    private ShadowNotificationManager notifications() {
        // The shadow of the app's NotificationManager, whose list of posted notifications the
        // tests count.
        return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
