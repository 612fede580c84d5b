/*
 * Tests drive the Settings screen, which they reach through the toolbar's settings item. open()
 * waits until the form shows the stored first name, then keeps the fragment's root view in form,
 * which the text and shown helpers read. item and click work on the toolbar menu, where Done and
 * Cancel appear once a field changes and go away after Cancel. The tests check validation
 * messages, whether Done is enabled, the requests the fake server gets, and that a saved language
 * restarts the app in French.
 */
package ca.rennevan.kickofflegends.settings;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.Login;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.SettingsFragment;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ST1 to ST7 and L13: Settings, from the toolbar, and the language it applies. */
public class SettingsTest extends SignedInTest {
    /**
     * Root view of the SettingsFragment shown at the moment. open() must set it before text or
     * shown are called, and it must be set again after Settings is reopened.
     */
    private View form;

    @Test
    public void editCheckAndSave() throws Exception {
        open();
        // ST1: the stored profile, preferences and avatar.
        assertEquals("Tester", text(R.id.lastName));
        assertEquals("Test FC", text(R.id.teamName));
        // The stored colour is at index 2. The test then changes it to 4 and expects 4 after
        // saving and reopening.
        assertEquals(2, ((Spinner) form.findViewById(R.id.teamColorSelector)).getSelectedItemPosition());
        assertFalse(((CheckBox) form.findViewById(R.id.NotificationPreferenceChallengeExired)).isChecked());
        assertTrue(((CheckBox) form.findViewById(R.id.NotificationPreferenceFriendRequest)).isChecked());
        // The avatar image loads after the form does, so the test waits up to 10 seconds for a
        // drawable.
        assertTrue(device.waitFor(() -> ((ImageView) form.findViewById(R.id.userProfileImage)).getDrawable() != null, 10000));
        // Done is not in the toolbar menu until some field has changed.
        assertNull(item(R.id.edit_done));

        // ST2: too short, then a blacklisted word; Done stays disabled until every field is good.
        device.server.set("misc.blacklist", "[\"darn\"]");
        ((EditText) form.findViewById(R.id.firstName)).setText("Al");
        // "Al" has 2 characters, which is under the minimum of 4. The error and the Done item show
        // up after the text change, so the test waits for both.
        assertTrue(device.waitFor(() -> shown(R.id.firstnameTitleError) && item(R.id.edit_done) != null, 10000));
        assertEquals("At least 4 characters are needed.", text(R.id.firstnameTitleError));
        assertFalse(item(R.id.edit_done).isEnabled());
        ((EditText) form.findViewById(R.id.firstName)).setText("Alexis");
        ((EditText) form.findViewById(R.id.teamName)).setText("Darn United");
        // The blacklist entry is lowercase "darn", yet "Darn United" is rejected. The wait also
        // checks that the valid "Alexis" has cleared the first-name error.
        assertTrue(device.waitFor(() -> shown(R.id.teamnameTitleError) && !shown(R.id.firstnameTitleError), 10000));
        assertEquals("This word is not allowed.", text(R.id.teamnameTitleError));
        assertFalse(item(R.id.edit_done).isEnabled());
        ((EditText) form.findViewById(R.id.teamName)).setText("Kickers FC");
        // Done becomes enabled only once neither error is shown.
        assertTrue(device.waitFor(() -> !shown(R.id.teamnameTitleError) && item(R.id.edit_done).isEnabled(), 10000));

        // ST3 and ST5: another colour, another notification choice.
        ((Spinner) form.findViewById(R.id.teamColorSelector)).setSelection(4);
        form.findViewById(R.id.NotificationPreferenceChallengeExired).performClick();

        // ST6: Done posts both and goes back; the drawer's header shows the saved names, and Settings the saved values.
        click(R.id.edit_done);
        // The drawer header is index 0 of the navigation view. It is read after saving to check
        // the names that were saved.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertTrue(device.waitFor(() -> shown() instanceof DashboardFragment
                && ((TextView) header.findViewById(R.id.user_name)).getText().toString().equals("Alexis Tester")
                && ((TextView) header.findViewById(R.id.team_name)).getText().toString().equals("Kickers FC"), 10000));
        assertTrue(device.server.requests().contains("POST /api/me/preferences"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settingsBt));
        assertTrue(device.waitFor(() -> shown() instanceof SettingsFragment && shown().getView() != null
                && "Alexis".equals(((EditText) shown().getView().findViewById(R.id.firstName)).getText().toString()), 10000));
        // The reopened fragment has a new view, so form is set again; without this the old widgets
        // would still be read.
        form = shown().getView();
        assertEquals(4, ((Spinner) form.findViewById(R.id.teamColorSelector)).getSelectedItemPosition());
        // This waits instead of checking once, since the checkbox may get its stored value after
        // the spinner does.
        assertTrue(device.waitFor(() -> ((CheckBox) form.findViewById(R.id.NotificationPreferenceChallengeExired)).isChecked(), 10000));
    }

    @Test
    public void cancelRestoresTheStoredValues() throws Exception {
        open();
        ((EditText) form.findViewById(R.id.lastName)).setText("Someone");
        form.findViewById(R.id.NotificationPreferenceFriendRequest).performClick();
        assertTrue(device.waitFor(() -> item(R.id.edit_cancel) != null, 10000));
        click(R.id.edit_cancel);
        assertTrue(device.waitFor(() -> item(R.id.edit_cancel) == null, 10000));
        assertEquals("Tester", text(R.id.lastName));
        assertTrue(((CheckBox) form.findViewById(R.id.NotificationPreferenceFriendRequest)).isChecked());
        // Cancel puts the stored values back without posting anything to the server.
        assertFalse(device.server.requests().contains("POST /api/me"));
    }

    @Test
    public void savedLanguageIsAppliedToEveryScreen() throws Exception {
        open();
        ((Spinner) form.findViewById(R.id.languageSelector)).setSelection(1);
        // Index 1 is the language that the later assertions expect to be French. Choosing it shows
        // a warning and enables Done.
        assertTrue(device.waitFor(() -> shown(R.id.languageSaveWarning) && item(R.id.edit_done) != null
                && item(R.id.edit_done).isEnabled(), 10000));
        click(R.id.edit_done);
        // Saved, then the main screen starts again in French; so does the next start of the app.
        KolMainActivity restarted = (KolMainActivity) device.next(5000);
        assertTrue(device.server.requests().contains("POST /api/me"));
        assertEquals("fr", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The words of the layouts too: the dashboard's "Wins" label.
        assertTrue(device.waitFor(() -> "Tableau de bord".contentEquals(restarted.getTitle())
                && device.visibleTexts().contains("Gagnés"), 10000));
        // A fresh launch through Login is also in French, so the choice outlasts the restart.
        Login login = (Login) device.launch();
        assertEquals("fr", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** ST1: a user who has set no avatar gets the settings form. */
    @Test
    public void formWithoutAvatar() throws Exception {
        // A new device is set up so the avatar of user 1 can be cleared before open() signs in.
        device = Device.signedIn();
        device.server.set("users.1.avatar", "");
        open();
        assertNull(((ImageView) form.findViewById(R.id.userProfileImage)).getDrawable());
    }

    private void open() throws Exception {
        start(() -> showing(DashboardFragment.class));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settingsBt));
        // "Alex" is the stored first name. Waiting for it makes sure the form has been filled
        // before any assertion reads it.
        assertTrue(device.waitFor(() -> shown() instanceof SettingsFragment && "Alex".equals(
                ((EditText) shown().getView().findViewById(R.id.firstName)).getText().toString()), 10000));
        form = shown().getView();
        assertEquals("Settings", main.getTitle().toString());
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return form.findViewById(id).isShown();
    }

    private MenuItem item(int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A tap on a toolbar item, as the toolbar passes it to the activity and its fragments. */
    private void click(int id) {
        // performIdentifierAction returns false when no item with that id handles the tap, so the
        // assertion fails if Done or Cancel is missing.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }
}
