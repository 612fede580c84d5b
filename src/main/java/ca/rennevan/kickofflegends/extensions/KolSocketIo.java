/*
 * Keeps one static socket session: initInstance closes any earlier instance, then the constructor
 * builds a socket with the WebView cookie of the game domain, adds one forwarding listener per
 * push event and connects. Each push is posted to the main thread, where onPush first checks that
 * this object is still the current instance and that KolData exists, then hands the payload to the
 * matching KolData update. Outgoing requests go through emit, which does nothing when socket
 * creation failed. Scene-access checks send a request whose ack is posted back to the main thread
 * before the listener is called.
 */
package ca.rennevan.kickofflegends.extensions;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.ChatMgr;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's socket on the game domain's "/private" namespace while the user is logged in. It
 * sends the screen status and lobby requests, and hands the server's pushes to KolData on the
 * main thread.
 */
public class KolSocketIo {
    private static final String LTAG = "Kol.Socket";
    /**
     * The constructor registers the same forwarding listener for each name here, so a new case in
     * onPush is only reached if its event name is also added to this array.
     */
    private static final String[] PUSH_EVENTS = {Socket.EVENT_CONNECT, "friends:status-change",
            "notification:refresh", "user:update", "games:update", "training:update",
            "achievement:progress", "objective:progress", "chat:room_created", "chat:message",
            "chat:room_removed"};
    /**
     * Null before initInstance and after destroyInstance, so getInstance callers must handle null.
     */
    private static KolSocketIo instance;

    /**
     * socket.io delivers events and acks on its own threads; posting through this handler lets
     * KolData and the listeners be touched only from the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null if the socket URI is rejected; emit checks for that.
     */
    private Socket socket;

    public interface TestGameSceneAccessListener {
        void canEnter();
        void cantEnter(String reason);
    }

    public static KolSocketIo getInstance() {
        return instance;
    }

    public static void initInstance() {
        // The earlier socket loses its listeners and is closed before the new one is built, so two
        // sessions do not both forward pushes.
        destroyInstance();
        instance = new KolSocketIo();
    }

    public static void destroyInstance() {
        if (instance != null && instance.socket != null) {
            // off() comes before close() so that events fired while closing are not forwarded;
            // runnables already queued are caught by the instance check in onPush.
            instance.socket.off();
            instance.socket.close();
        }
        instance = null;
    }

    /**
     * A socket on the game domain's "/private" namespace that sends the session cookie with every
     * transport request and answers the server's test_connectivity probe. Not connected yet, so
     * the caller can add its listeners first. NotificationService uses it too.
     */
    public static Socket createSocket(final String cookie) throws URISyntaxException {
        IO.Options options = new IO.Options();
        // WebSocket is tried first, with HTTP long polling as the fallback transport.
        options.transports = new String[] {"websocket", "polling"};
        // A fresh Manager is built instead of reusing a cached one for the same URL, so this
        // socket keeps its own connection apart from other sockets made by createSocket.
        options.forceNew = true;
        options.reconnection = true;
        final Socket socket = IO.socket(KolData.getGameDomain() + "/private", options);

        socket.on("test_connectivity", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject data = (JSONObject)args[0];
                // The tag is only logged; the marker string stands in when the probe carries no
                // tag.
                final String tag = data.optString("tag", "**Tag not found in data**");
                Log.d(LTAG, String.format("Got test_connectivity message tag: %s", tag));
                // The probe data is echoed back to the lobby, and its ack carries a second tag
                // that is logged next to the first.
                socket.emit("lobby:test_connectivity", data, new Ack() {
                    @Override
                    public void call(Object... args) {
                        String tag2 = (String)args[0];
                        Log.d(LTAG, String.format("Got test_connectivity response from lobby tag1: %s, tag2: %s", tag, tag2));
                    }
                });
            }
        });
        // Every new transport, whether initial, fallback or after reconnect, adds the WebView
        // session cookie as a Cookie header to its requests.
        socket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Transport transport = (Transport)args[0];
                transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        @SuppressWarnings("unchecked")
                        Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                        // put replaces any Cookie header already there; the value is the cookie
                        // captured when the socket was created, so a changed session cookie takes
                        // a new socket.
                        headers.put("Cookie", Arrays.asList(cookie));
                    }
                });
            }
        });
        return socket;
    }

    private KolSocketIo() {
        try {
            // The cookie is read once here, for the game domain the socket connects to.
            socket = createSocket(CookieManager.getInstance().getCookie(KolData.getGameDomain()));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // Leaves socket null: the instance then exists, but it receives no pushes and drops
            // every emit.
            return;
        }
        // The loop variable is final so each listener knows which event name it forwards.
        for (final String event : PUSH_EVENTS) {
            socket.on(event, new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first argument is passed on; null when the server sent
                            // none.
                            onPush(event, args.length > 0 ? args[0] : null);
                        }
                    });
                }
            });
        }
        // Connecting after every listener is attached ensures the connect event and the first
        // pushes are not lost.
        socket.connect();
    }

    /**
     * Runs on the main thread. Pushes that arrive after this socket was destroyed are dropped.
     */
    private void onPush(String event, Object arg) {
        KolData data = KolData.get();
        // Posts queued by an instance that has since been destroyed or replaced are dropped here,
        // as are pushes while there is no KolData to update.
        if (instance != this || data == null) {
            return;
        }
        try {
            switch (event) {
                case Socket.EVENT_CONNECT:
                    // The server sends every friend again after each (re)connect.
                    data.clearAllFriendships();
                    break;
                case "friends:status-change":
                    data.updateFriendStatus((JSONObject) arg);
                    break;
                case "notification:refresh":
                    data.updateMyNotifications();
                    break;
                case "user:update":
                    // metadata is read before type, so a user:update without metadata throws and
                    // is only logged; types other than the three below are ignored.
                    JSONObject metadata = ((JSONObject) arg).getJSONObject("metadata");
                    switch (((JSONObject) arg).getString("type")) {
                        case "stars": data.updateMyStars(metadata); break;
                        case "millions": data.updateMyMillions(metadata); break;
                        case "games_count": data.updateMyGameCount(metadata); break;
                    }
                    break;
                case "games:update":
                    data.updateLiveGames((JSONObject) arg);
                    break;
                case "training:update":
                    data.updateMyTrainings((JSONArray) arg);
                    break;
                case "achievement:progress":
                    data.updateMyAchievementProgress();
                    break;
                case "objective:progress":
                    // The payload is optional here: anything that is not a JSON object becomes an
                    // empty object.
                    data.updateObjectiveProgress(arg instanceof JSONObject ? (JSONObject) arg : new JSONObject());
                    break;
                case "chat:room_created":
                    data.onChatRoomCreated(new ChatMgr.Room((JSONObject) arg));
                    break;
                case "chat:message":
                    data.onChatMessageRecieved(new ChatMgr.ChatMessage((JSONObject) arg));
                    break;
                case "chat:room_removed":
                    data.onChatRoomRemoved(((JSONObject) arg).getString("room_id"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void emit(String event, Object... args) {
        if (socket != null) {
            // The varargs are handed on as they are, so a trailing Ack becomes the request's
            // acknowledgement callback.
            socket.emit(event, args);
        }
    }

    /**
     * One of the User.STATUS_* values: the screen the user is on.
     */
    public void sendStatus(String status) {
        emit("status-change", status);
    }

    public void forceGameBot() {
        emit("lobby:force_game_bot");
    }

    public void testGameSceneAccess(TestGameSceneAccessListener l) {
        testAccess(l, "normal", null);
    }

    public void testLeagueGameSceneAccess(TestGameSceneAccessListener l, int gameId) {
        testAccess(l, "league", gameId);
    }

    public void testWatchGameSceneAccess(TestGameSceneAccessListener l, int gameId) {
        testAccess(l, "watch", gameId);
    }

    /**
     * The server acks {can_enter, reason}; the listener is called on the main thread.
     */
    private void testAccess(final TestGameSceneAccessListener l, String type, Integer gameId) {
        try {
            // org.json drops a key put with a null value, so a "normal" request carries no game_id
            // at all.
            emit("lobby:test_game_scene_access", new JSONObject().put("type", type).put("game_id", gameId), new Ack() {
                @Override
                public void call(final Object... args) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A missing or non-object answer counts as empty: can_enter reads
                            // false and reason reads "", so cantEnter("") is called.
                            JSONObject answer = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                            if (answer.optBoolean("can_enter")) {
                                l.canEnter();
                            } else {
                                l.cantEnter(answer.optString("reason"));
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void createChatRoom(int[] userIds) {
        try {
            // The int array becomes a JSON array of user ids under "user_ids".
            emit("chat:create_room", new JSONObject().put("user_ids", new JSONArray(userIds)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendChatMessage(String roomId, String text) {
        try {
            emit("chat:message", new JSONObject().put("room_id", roomId).put("message", text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
