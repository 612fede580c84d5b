/*
 * Tests drive the friends features: the friends badge, the drawer with friend cards, a friend's
 * TeamDialog, and the footer shown for another team. open() waits until the badge counts one
 * connected friend. openFriends() then taps the badge and waits for the drawer to list "Bea
 * Rival". footer() and visible() look at the footer fragment while showTeam switches teams.
 * Results are checked through the requests the fake server records and the activity intent queued
 * for a challenge.
 */
package ca.rennevan.kickofflegends.social;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.ImageWithIndicatorView;
import ca.rennevan.kickofflegends.fragments.components.FriendListFragment;
import ca.rennevan.kickofflegends.fragments.components.OtherTeamFooterFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S8 to S10: the friends badge and drawer, a friend's TeamDialog, and another team's footer. */
public class FriendsTest extends SignedInTest {
    /** S8: the badge counts my connected friend; a tap opens the friends drawer with her card. */
    @Test
    public void badgeCountsConnectedFriendsAndTapListsThem() throws Exception {
        openFriends();
        // The message argument prints every visible text if "Rival United" is missing.
        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("Rival United"));
    }

    /** S8: a connected friend who has set no avatar gets her card too. */
    @Test
    public void friendWithoutAvatarIsListed() throws Exception {
        // A new device is set up so that user 4 can be made a connected friend with no avatar
        // before sign-in.
        device = Device.signedIn();
        device.server.set("users.1.friends.4", "friend");
        device.server.set("users.4.connected", true);
        device.server.set("users.4.avatar", "");
        // With user 4 added, the badge counts 2 instead of the 1 that open() expects.
        start(() -> badge() != null && badge().getCount() == 2);
        badge().performClick();
        assertTrue(device.waitFor(() -> rightOpen() && device.visibleTexts().contains("Nora North")
                && device.visibleTexts().contains("Bea Rival"), 5000));
    }

    /** S9: a friend's card opens TeamDialog with challenge, chat and view team; view team opens her team. */
    @Test
    public void friendCardOpensTeamDialog() throws Exception {
        openFriends();
        ((ListView) main.findViewById(R.id.firendList)).getChildAt(0).performClick();
        // The dialog opens after the click, so the test waits for it to show.
        assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bea Rival", ((TextView) dialog.findViewById(R.id.ownerName)).getText().toString());
        // Challenge, chat and team must all be visible for a friend.
        for (int shown : new int[] {R.id.challengeBt, R.id.chatBt, R.id.teamBt}) {
            assertEquals(View.VISIBLE, dialog.findViewById(shown).getVisibility());
        }
        // Add friend is hidden because she is already a friend.
        assertEquals(View.GONE, dialog.findViewById(R.id.addBt).getVisibility());
        dialog.findViewById(R.id.teamBt).performClick();
        // Team 20 is the team whose footer shows "Rival United" in the footer test below.
        assertTrue(device.waitFor(() -> !dialog.isShowing() && shown() instanceof TeamFragment
                && device.server.requests().contains("GET /api/teams/20"), 10000));
    }

    /** S9: a friend's TeamDialog offers to remove her from my friends, and does. */
    @Test
    public void friendCardRemovesTheFriendship() throws Exception {
        openFriends();
        ((ListView) main.findViewById(R.id.firendList)).getChildAt(0).performClick();
        assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        View remove = ShadowDialog.getLatestDialog().findViewById(R.id.removeBt);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // Id 2 is the same friend id that the challenge parameters in the footer test use.
        assertTrue(device.waitFor(() -> device.server.requests().contains("DELETE /api/friendships/2"), 5000));
    }

    /** A rotation while a friend's TeamDialog is open closes it, and the main screen opens again. */
    @Test
    public void rotationClosesTheTeamDialog() throws Exception {
        openFriends();
        ((ListView) main.findViewById(R.id.firendList)).getChildAt(0).performClick();
        // TeamDialog is found by its tag in the framework fragment manager, not the support one.
        assertTrue(device.waitFor(() -> main.getFragmentManager().findFragmentByTag("TeamDialog") != null, 5000));
        // rotate returns the new activity; main is replaced so the helpers read the recreated
        // screen.
        main = (KolMainActivity) device.rotate();
        assertTrue(device.waitFor(() -> shown() instanceof DashboardFragment
                && main.getFragmentManager().findFragmentByTag("TeamDialog") == null, 10000));
    }

    /**
     * S10 and the footer: another team's footer offers a stranger's owner "add friend" (a request is sent), and a
     * connected friend's owner challenge and chat; challenge starts the game scene.
     */
    @Test
    public void otherTeamFooterOffersActionsByFriendship() throws Exception {
        open();
        // The owner of team 130 is user 4, who is not a friend here, so only add friend should
        // show.
        main.showTeam(130);
        assertTrue(device.waitFor(() -> visible(R.id.addBt) && !visible(R.id.challengeBt) && !visible(R.id.chatBt), 10000));
        footer().getView().findViewById(R.id.addBt).performClick();
        // The request is posted as {"action":"request"} to the friendship of user 4.
        assertTrue(device.waitFor(() -> "{\"action\":\"request\"}".equals(device.server.lastBody("POST /api/friendships/4")), 5000));
        // The add button hides once the request is sent.
        assertTrue(device.waitFor(() -> !visible(R.id.addBt), 5000));

        main.showTeam(20);
        assertTrue(device.waitFor(() -> visible(R.id.challengeBt) && visible(R.id.chatBt) && !visible(R.id.addBt)
                && "Rival United".contentEquals(((TextView) footer().getView().findViewById(R.id.teamName)).getText()), 10000));
        footer().getView().findViewById(R.id.challengeBt).performClick();
        // peekNextStartedActivity reads the queued intent without removing it, so it can be read
        // again on the next line.
        assertTrue(device.waitFor(() -> shadowOf(device.app).peekNextStartedActivity() != null, 5000));
        Intent game = shadowOf(device.app).peekNextStartedActivity();
        assertEquals(GameScene.class.getName(), game.getComponent().getClassName());
        // The extras are compared by toString, because Bundle has no equals of its own.
        assertEquals(GameScene.buildChallengeParams(2).toString(), game.getExtras().toString());
    }

    // ---- helpers

    private void open() throws Exception {
        // The friends badge counts 1 in the default sign-in, the connected friend Bea Rival.
        start(() -> badge() != null && badge().getCount() == 1);
    }

    private void openFriends() throws Exception {
        open();
        badge().performClick();
        assertTrue(device.waitFor(() -> rightOpen()
                && main.getSupportFragmentManager().findFragmentById(R.id.rightDrawer) instanceof FriendListFragment
                && device.visibleTexts().contains("Bea Rival"), 5000));
    }

    private Fragment footer() {
        // Fragment in the footer container. Its type depends on the team being shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.footer_fragment);
    }

    private boolean visible(int button) {
        // This is false until the footer is an OtherTeamFooterFragment with a view, so waitFor
        // keeps polling while the team changes.
        return footer() instanceof OtherTeamFooterFragment && footer().getView() != null
                && footer().getView().findViewById(button).getVisibility() == View.VISIBLE;
    }

    private ImageWithIndicatorView badge() {
        return badge(R.id.friendIndicator);
    }
}
