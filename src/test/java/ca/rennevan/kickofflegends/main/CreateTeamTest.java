/*
 * Follows a new user from sign-in to CreateTeam, through the team name form and on to a first
 * match. Server settings supply the user's team, locale, blacklist and name suggestion. The name
 * field is checked as it is typed, and a rejected name shows an error and disables the create
 * button. Creating the team posts the name, starts GameScene and asks for a bot game on the lobby
 * socket.
 */
package ca.rennevan.kickofflegends.main;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.CreateTeam;
import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D2-D4: a user without a team reaches CreateTeam, gets a suggested name, is checked live, creates and plays a bot. */
public class CreateTeamTest extends SignedInTest {
    @Test
    public void newUserNamesTeamAndPlaysFirstMatchAgainstBot() throws Exception {
        device = Device.signedIn();
        // With a team id of 0, the activity that follows start is expected to be CreateTeam rather
        // than the main screen.
        device.server.set("me.team_id", 0);
        device.server.set("me.locale", "fr");
        device.server.set("misc.blacklist", Arrays.asList("badword"));
        start();
        Activity create = device.next(10000);
        assertTrue(String.valueOf(create), create instanceof CreateTeam);

        EditText name = (EditText) create.findViewById(R.id.teamNameCreate);
        TextView error = (TextView) create.findViewById(R.id.teamNameCreateError);
        View createButton = create.findViewById(R.id.createButton);
        assertTrue(device.waitFor(() -> name.getText().toString().equals("Mighty Testers")
                && createButton.isEnabled(), 10000));
        // The suggestion request carries the user's locale from the server's user data.
        assertTrue(device.server.requests().contains("GET /api/team-names?suggest_team_name=true&locale=fr"));
        assertTrue(device.waitFor(() -> text(create, R.id.createHello).contains("Alex Tester"), 5000));

        device.server.set("misc.team_name_suggestion", "Second Suggestion");
        create.findViewById(R.id.refresh_suggested_name).performClick();
        assertTrue(device.waitFor(() -> name.getText().toString().equals("Second Suggestion"), 10000));

        // Each rejected name must show the error and disable the button; only the name containing
        // the blacklisted word is checked with the server, which receives the word URL-encoded.
        for (String bad : new String[] {"abc", "A name much longer than thirty chars", "The badword FC"}) {
            name.setText(bad);
            assertTrue(bad, device.waitFor(() -> error.isShown() && !createButton.isEnabled(), 10000));
        }
        assertTrue(device.server.requests().contains("GET /api/blacklist_word?word=The%20badword%20FC"));

        name.setText("Good Team");
        assertTrue(device.waitFor(() -> !error.isShown() && createButton.isEnabled(), 10000));
        createButton.performClick();
        // peekNextStartedActivity reads the intent without consuming it, so the same intent can be
        // read again for its class name.
        assertTrue(device.waitFor(() -> shadowOf(device.app).peekNextStartedActivity() != null, 10000));
        assertEquals(GameScene.class.getName(), shadowOf(device.app).peekNextStartedActivity().getComponent().getClassName());
        assertEquals("{\"name\":\"Good Team\"}", device.server.lastBody("POST /api/teams"));
        // The bot match is requested over the lobby socket, not through an HTTP request.
        assertTrue(device.waitFor(() -> device.server.requests().contains("SOCKET lobby:force_game_bot"), 5000));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
