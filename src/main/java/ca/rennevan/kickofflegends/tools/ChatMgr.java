/*
 * Keeps the chat rooms in memory, keyed by room id in arrival order, with each room's messages and
 * unread count. The socket layer calls the on* methods as events arrive, and each change is pushed
 * to the registered listeners. A shared counter stamps every received message and every created
 * room, so screens can order rooms by their most recent activity. Creating rooms and sending
 * messages go straight to the socket and change nothing here until the server answers.
 */
package ca.rennevan.kickofflegends.tools;

import ca.rennevan.kickofflegends.extensions.KolSocketIo;
import ca.rennevan.kickofflegends.models.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side cache of the chat rooms. It is fed on the main thread by KolSocketIo through
 * KolData's chat hooks and sends through KolSocketIo. A sent message shows up when the server
 * echoes it back as chat:message.
 */
public class ChatMgr {
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Shared across all rooms: if room A receives a message (stamp 1) and room B is then created
     * (stamp 2), B counts as the more recent.
     */
    private int lastRxSeqNum = 0;

    public interface Listener {
        void onRoomChanged(Room room);
        void onRoomDeleted(Room room);
    }

    /**
     * Static and fire-and-forget: with no socket instance the call does nothing. The new room
     * arrives later through onRoomCreated.
     */
    public static void createRoom(int[] otherUserIds) {
        KolSocketIo socket = KolSocketIo.getInstance();
        if (socket != null) {
            socket.createChatRoom(otherUserIds);
        }
    }

    /**
     * Does not add the message locally; with no socket the text is dropped.
     */
    public void sendMessage(String roomId, String text) {
        KolSocketIo socket = KolSocketIo.getInstance();
        if (socket != null) {
            socket.sendChatMessage(roomId, text);
        }
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public Collection<Room> getRooms() {
        // A copy, so callers can iterate while rooms are added or removed.
        return new ArrayList<>(rooms.values());
    }

    public Room getRoom(String roomId) {
        return rooms.get(roomId);
    }

    public String getRoomName(String roomId, int myUserId) {
        Room room = getRoom(roomId);
        return room == null ? "" : room.getRoomName(myUserId);
    }

    public int getCntUnreadMessage() {
        int cnt = 0;
        for (Room room : rooms.values()) {
            // For example, rooms with 2 and 3 unread messages give 5.
            cnt += room.cntUnread;
        }
        return cnt;
    }

    /**
     * Does not notify: ChatRoomsMessagesFragment calls it from its own onRoomChanged.
     */
    public void resetCntUnreadMessage(String roomId) {
        Room room = getRoom(roomId);
        if (room != null) {
            room.cntUnread = 0;
        }
    }

    /**
     * A message for a room not announced yet creates that room without participants.
     */
    public void onMessageReceived(ChatMessage m) {
        // The room gets an empty participant array, so its name is "" until onRoomCreated replaces
        // it with a full Room.
        Room room = getRoom(m.roomId);
        if (room == null) {
            room = new Room(m.roomId);
            rooms.put(m.roomId, room);
        }
        room.messages.add(m);
        room.cntUnread++;
        // Restamps the room, moving it to the front of any list sorted by stamp.
        room.rxSeqNum = ++lastRxSeqNum;
        forceNotify(room);
    }

    public void onRoomCreated(Room r) {
        r.rxSeqNum = ++lastRxSeqNum;
        // A room with a known id replaces the old object, so its earlier messages and unread count
        // are dropped. Because the map keeps insertion order, the id keeps its original position.
        rooms.put(r.roomId, r);
        forceNotify(r);
    }

    public void onRoomDeleted(String roomId) {
        Room room = rooms.remove(roomId);
        if (room != null) {
            // Only rooms that were present are announced; an unknown id is ignored.
            for (Listener l : new ArrayList<>(listeners)) {
                l.onRoomDeleted(room);
            }
        }
    }

    /**
     * Listeners remove themselves in onPause, so a copy is iterated.
     */
    public void forceNotify(Room r) {
        for (Listener l : new ArrayList<>(listeners)) {
            l.onRoomChanged(r);
        }
    }

    /**
     * Rooms are equal by id, so a room the server sends again replaces the old one in the lists
     * of the screens.
     */
    public static class Room {
        private final String roomId;
        /**
         * Starts empty rather than null, so getRoomName on a room created from a message returns
         * "".
         */
        private User[] participants = new User[0];
        private final List<ChatMessage> messages = new ArrayList<>();
        private int cntUnread;
        private int rxSeqNum;

        Room(String roomId) {
            this.roomId = roomId;
        }

        /**
         * {room_id, participants:[User JSON], messages?:[{from_user_id, message}]}
         */
        public Room(JSONObject json) throws JSONException {
            this(json.getString("room_id"));
            // Participants are required and a missing key throws JSONException, while messages are
            // optional.
            JSONArray users = json.getJSONArray("participants");
            participants = new User[users.length()];
            for (int i = 0; i < users.length(); i++) {
                participants[i] = new User(users.getJSONObject(i));
            }
            JSONArray msgs = json.optJSONArray("messages");
            for (int i = 0; msgs != null && i < msgs.length(); i++) {
                messages.add(new ChatMessage(roomId, msgs.getJSONObject(i)));
            }
        }

        public String getRoomId() { return roomId; }
        public User[] getParticipants() { return participants; }
        public ChatMessage getLastMessage() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }
        public ChatMessage getMessage(int index) { return messages.get(index); }
        public int getCntMessage() { return messages.size(); }
        public int getCntUnreadMessage() { return cntUnread; }
        public int getRxSeqNum() { return rxSeqNum; }

        /**
         * The names of the other participants, comma separated.
         */
        public String getRoomName(int myUserId) {
            // For example, with participants Ann Lee (id 1) and Bob Ray (id 2) and myUserId 3, the
            // result is "Ann Lee, Bob Ray". For myUserId 1 it is "Bob Ray".
            StringBuilder name = new StringBuilder();
            for (User user : participants) {
                if (user.UserId != myUserId) {
                    name.append(name.length() > 0 ? ", " : "").append(user.Firstname).append(" ").append(user.Lastname);
                }
            }
            return name.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Only the id is compared, so two snapshots of the same room with different messages
            // are equal.
            return o instanceof Room && roomId.equals(((Room) o).roomId);
        }

        @Override
        public int hashCode() {
            return roomId.hashCode();
        }
    }

    public static class ChatMessage {
        private final String roomId;
        private final int fromUserId;
        private final String message;

        /**
         * {room_id, from_user_id, message}
         */
        public ChatMessage(JSONObject json) throws JSONException {
            this(json.getString("room_id"), json);
        }

        /**
         * Messages nested in a room's JSON carry no room_id, so the enclosing room's id is passed
         * in.
         */
        ChatMessage(String roomId, JSONObject json) throws JSONException {
            this.roomId = roomId;
            this.fromUserId = json.getInt("from_user_id");
            this.message = json.getString("message");
        }

        public int getFromUserId() { return fromUserId; }
        public String getMessage() { return message; }
    }
}
