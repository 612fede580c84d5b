/*
 * Drives the debug dialog from the sign-in form and checks what each option leaves behind: the
 * server's request log, the "KoL" shared preferences, the alarm service and KolApplication's
 * record of seen intros. Each test first sets the inherited device field. It then calls
 * openDebugOptions, which launches Login and returns the dialog only once its view is on screen,
 * so every option is exercised on a fully shown dialog.
 */
package ca.rennevan.kickofflegends.login;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

import ca.rennevan.kickofflegends.KolApplication;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.Login;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.dialogs.DebugOptionsDialog;
import ca.rennevan.kickofflegends.intros.intros.dashboard.DashboardIntro;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** ST8 to ST10 and L7: the debug options that Login's hidden debug button opens. */
public class DebugOptionsTest extends SignInProcessTest {
    @Test
    public void developerLoginByUserId() throws Exception {
        device = new Device(0);
        View dialog = openDebugOptions().getView();
        EditText userId = dialog.findViewById(R.id.userIdEdit);
        View login = dialog.findViewById(R.id.loginDevBt);
        // The developer login button stays disabled until the user id field has text; the id typed
        // here ends up in the path of the GET request checked at the end.
        assertFalse(login.isEnabled());
        userId.setText("2");
        assertTrue(login.isEnabled());
        login.performClick();
        // The developer login restarts through a fresh Login before the main activity opens, so
        // the two activities are expected in that order.
        assertTrue(device.next(10000) instanceof Login);
        assertTrue(device.next(10000) instanceof KolMainActivity);
        assertTrue(device.server.requests().contains("GET /login/dev/2"));
    }

    @Test
    public void serverSwitchIsSavedForTheRestart() throws Exception {
        device = new Device(0);
        DebugOptionsDialog options = openDebugOptions();
        Spinner servers = options.getView().findViewById(R.id.spinner);
        // The dialog ends the process after the choice (System.exit): the test's JVM refuses that end.
        SecurityManager none = System.getSecurityManager();
        // The replacement manager lets every permission check pass, so the restore in the finally
        // block and the rest of the run work as usual; only checkExit throws, turning the dialog's
        // exit call into a SecurityException whose message carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            servers.setSelection(2);
            // The condition is never true, so this only lets queued work run for 500; if no exit
            // was tried in that time, fail throws an AssertionError, which the SecurityException
            // catch does not swallow.
            device.waitFor(() -> false, 500);
            fail("the app did not restart");
        } catch (SecurityException exit) {
            // Choosing the entry at index 2 is expected to exit with status 2.
            assertEquals("exit 2", exit.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        assertEquals("http://qa.devhost.example",
                device.app.getSharedPreferences("KoL", Context.MODE_PRIVATE).getString("SERVER_ADDRESS", null));
        // Before exiting, the dialog must have saved the chosen address and scheduled an alarm
        // whose pending intent reopens Login; the shadow exposes the intent held by that
        // PendingIntent.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(Login.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void resetIntrosForgetsTheIntrosSeen() throws Exception {
        device = new Device(0, "AllIntroViewed", "[\"" + DashboardIntro.class.getName() + "\"]");
        DebugOptionsDialog options = openDebugOptions();
        // Confirms the intro list seeded into the Device's preferences was read before the reset,
        // so the false result below comes from the click.
        assertTrue(KolApplication.getInstance().wasIntroViewed(DashboardIntro.class));
        options.getView().findViewById(R.id.reset_viewed_intros).performClick();
        // The reset button also dismisses the dialog, so waiting until it is no longer added
        // ensures the reset has run before the checks.
        assertTrue(device.waitFor(() -> !options.isAdded(), 5000));
        assertFalse(KolApplication.getInstance().wasIntroViewed(DashboardIntro.class));
        assertEquals("[]", device.app.getSharedPreferences("KoL", Context.MODE_PRIVATE).getString("AllIntroViewed", null));
    }

    /** Launches the app without a stored credential and clicks the debug button, hidden or not. */
    private DebugOptionsDialog openDebugOptions() {
        Login login = (Login) device.launch();
        assertTrue(device.waitFor(() -> login.findViewById(R.id.fullscreen_content_layout).isShown(), 10000));
        login.findViewById(R.id.debug_options).performClick();
        // A one-element array because the lambda cannot assign a local; only a dialog whose view
        // is shown counts, and if several match, the last one in the fragment list wins.
        DebugOptionsDialog[] shown = new DebugOptionsDialog[1];
        assertTrue(device.waitFor(() -> {
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                if (f instanceof DebugOptionsDialog && f.getView() != null && f.getView().isShown()) {
                    shown[0] = (DebugOptionsDialog) f;
                }
            }
            return shown[0] != null;
        }, 10000));
        return shown[0];
    }
}
