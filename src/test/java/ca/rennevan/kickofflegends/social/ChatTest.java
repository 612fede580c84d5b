package ca.rennevan.kickofflegends.social;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.ImageWithIndicatorView;
import ca.rennevan.kickofflegends.fragments.components.ChatRoomsListFragment;
import ca.rennevan.kickofflegends.fragments.components.ChatRoomsMainFragment;
import ca.rennevan.kickofflegends.fragments.components.ChatRoomsMessagesFragment;
import ca.rennevan.kickofflegends.fragments.components.FriendListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** S12 to S16: the chat badge, the rooms drawer, a room's messages, sending, new rooms and rooms that change. */
public class ChatTest extends SignedInTest {
    /** S12: messages that came while I was away are counted by the badge; a tap lists the rooms, newest first. */
    @Test
    public void badgeCountsUnreadAndListsRoomsNewestFirst() throws Exception {
        messagesWhileAway();
        assertEquals("[Bea Rival, Nora North]", roomNames().toString());
        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("see you at 8"));
        // The unread counter beside them leaves the name and the message their width.
        View row = ((ListView) child().getView().findViewById(R.id.chatRoomList)).getChildAt(0);
        assertTrue(row.findViewById(R.id.user_name).getWidth() > 0 && row.findViewById(R.id.message_content).getWidth() > 0);
    }

    /** S13: a room opens its messages with the other's name, and the unread count drops. */
    @Test
    public void roomOpensItsMessagesAndCountDrops() throws Exception {
        messagesWhileAway();
        ListView rooms = (ListView) child().getView().findViewById(R.id.chatRoomList);
        rooms.performItemClick(rooms.getChildAt(1), 1, 1);
        assertTrue(device.waitFor(() -> child() instanceof ChatRoomsMessagesFragment
                && texts(child().getView()).contains("Nora North") && texts(child().getView()).contains("hello there"), 5000));
        assertTrue(device.waitFor(() -> badge().getCount() == 1, 5000));
    }

    /** S14: send, by the button or the keyboard, clears the field and the echoed message shows. */
    @Test
    public void sendByButtonOrKeyboardShowsTheMessage() throws Exception {
        open();
        device.server.push("chat:room_created", room("room-a", 2, "Bea", "Rival", 20, "Rival United"));
        assertTrue(device.waitFor(() -> rightOpen() && child() instanceof ChatRoomsMessagesFragment
                && child().getView().findViewById(R.id.message_to_send).isEnabled(), 5000));
        EditText field = child().getView().findViewById(R.id.message_to_send);
        field.setText("first one");
        child().getView().findViewById(R.id.send_message).performClick();
        assertEquals("", field.getText().toString());
        assertTrue(device.waitFor(() -> texts(child().getView()).toString().contains("first one"), 5000));
        field = child().getView().findViewById(R.id.message_to_send);
        field.setText("second one");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", field.getText().toString());
        assertTrue(device.waitFor(() -> texts(child().getView()).toString().contains("second one"), 5000));
        assertTrue(device.server.lastBody("SOCKET chat:message").contains("\"room_id\":\"room-a\""));
    }

    /** S15: the rooms list's add button, or TeamDialog's chat, starts a room with a friend that opens in the drawer. */
    @Test
    public void addButtonStartsARoomWithAFriend() throws Exception {
        open();
        assertTrue(device.waitFor(() -> badge(R.id.friendIndicator).getCount() == 1, 5000));
        badge().performClick();
        assertTrue(device.waitFor(() -> rightOpen() && child() instanceof ChatRoomsListFragment, 5000));
        child().getView().findViewById(R.id.addRoomBt).performClick();
        assertTrue(device.waitFor(() -> child() instanceof FriendListFragment
                && ((ListView) child().getView()).getChildCount() == 1, 5000));
        ((ListView) child().getView()).getChildAt(0).performClick();
        assertTrue(device.waitFor(() -> child() instanceof ChatRoomsMessagesFragment
                && texts(child().getView()).contains("Bea Rival") && rightOpen(), 5000));
        assertEquals("{\"user_ids\":[2]}", device.server.lastBody("SOCKET chat:create_room"));

        // The same from TeamDialog's chat, on the friends drawer's card.
        badge(R.id.friendIndicator).performClick();
        assertTrue(device.waitFor(() -> child() instanceof FriendListFragment
                && ((ListView) child().getView()).getChildCount() == 1, 5000));
        ((ListView) child().getView()).getChildAt(0).performClick();
        assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.chatBt).performClick();
        assertTrue(device.waitFor(() -> child() instanceof ChatRoomsMessagesFragment
                && texts(child().getView()).contains("Bea Rival") && rightOpen(), 5000));
        assertEquals(2, device.server.requests().stream().filter("SOCKET chat:create_room"::equals).count());
    }

    /** S16: a room that changes while the main screen is open opens the drawer on it. */
    @Test
    public void changedRoomOpensTheDrawerOnIt() throws Exception {
        open();
        device.server.push("chat:message", "{\"room_id\":\"room-z\",\"from_user_id\":2,\"message\":\"are you there?\"}");
        assertTrue(device.waitFor(() -> rightOpen() && child() instanceof ChatRoomsMessagesFragment
                && texts(child().getView()).contains("are you there?"), 5000));
    }

    // ---- helpers

    private void open() throws Exception {
        start(() -> badge() != null && device.server.requests().contains("SOCKET connect")
                && ((TextView) ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.team_name)).getText().length() > 0);
    }

    /**
     * The phone shows another app for a while (main is paused): two rooms get three messages, Bea's last. Back
     * on the main screen, the badge counts 3 and a tap opens the rooms list.
     */
    private void messagesWhileAway() throws Exception {
        open();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        device.server.push("chat:room_created", room("room-a", 2, "Bea", "Rival", 20, "Rival United"));
        device.server.push("chat:room_created", room("room-b", 4, "Nora", "North", 130, "North Rovers"));
        device.server.push("chat:message", "{\"room_id\":\"room-b\",\"from_user_id\":4,\"message\":\"hello there\"}");
        device.server.push("chat:message", "{\"room_id\":\"room-b\",\"from_user_id\":4,\"message\":\"anyone?\"}");
        device.server.push("chat:message", "{\"room_id\":\"room-a\",\"from_user_id\":2,\"message\":\"see you at 8\"}");
        device.waitFor(() -> false, 1000);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(device.waitFor(() -> badge().getCount() == 3, 5000));
        badge().performClick();
        assertTrue(device.waitFor(() -> rightOpen() && child() instanceof ChatRoomsListFragment
                && roomNames().size() == 2, 5000));
    }

    private String room(String id, int uid, String first, String last, int teamId, String team) {
        return "{\"room_id\":\"" + id + "\",\"messages\":[],\"participants\":["
                + "{\"id\":1,\"first_name\":\"Alex\",\"last_name\":\"Tester\",\"avatar\":\"" + device.server.origin() + "/static/avatar/u1.png\",\"team_id\":10,\"team_name\":\"Test FC\",\"role\":\"user\"},"
                + "{\"id\":" + uid + ",\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\",\"avatar\":\"" + device.server.origin() + "/static/avatar/u" + uid + ".png\","
                + "\"team_id\":" + teamId + ",\"team_name\":\"" + team + "\",\"role\":\"user\"}]}";
    }

    /** The shown child of the chat drawer (list, messages or friend picker), or null. */
    private Fragment child() {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.rightDrawer);
        return f instanceof ChatRoomsMainFragment ? f.getChildFragmentManager().findFragmentById(R.id.content) : f;
    }

    private List<String> roomNames() {
        List<String> names = new ArrayList<>();
        ListView rooms = (ListView) child().getView().findViewById(R.id.chatRoomList);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            names.add(((TextView) rooms.getChildAt(i).findViewById(R.id.user_name)).getText().toString());
        }
        return names;
    }

    private ImageWithIndicatorView badge() {
        return badge(R.id.chatRoomsIndicator);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
