/*
 * Keeps a Socket.IO connection (made by KolSocketIo) open in a background service and mirrors the
 * server's notification list into Android system notifications. Callers send "on" or "off" through
 * startService, and each command also re-reads the game-domain cookie from the WebView cookie
 * store. Every state change goes as a Bundle message to one looper thread. That thread opens,
 * replaces or closes the socket when the cookie changes, and switches whether new entries are
 * posted. On each "notification:refresh" event the received array is compared with an id-to-type
 * map kept in shared preferences: new or retyped entries are posted while active, entries that
 * vanished are cancelled, and the map is saved again.
 */
package ca.rennevan.kickofflegends.extensions.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;

import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.extensions.KolSocketIo;
import ca.rennevan.kickofflegends.extensions.SharedPrefHelper;
import ca.rennevan.kickofflegends.models.KolData;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Exchanger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    private static final String LTAG = "Kol.NS";
    /**
     * Created once in onCreate and reused by every onStartCommand; its handler must exist before
     * any command is sent to it.
     */
    BackgroundThread backgroundThread;

    /**
     * "on" makes onStartCommand refresh the cookie and then let the background thread post new
     * notifications.
     */
    public static void startIt(Context context) {
        sendCmd(context, "on");
    }
    /**
     * "off" keeps the socket open and the list tracked (the cookie is still refreshed); it only
     * stops new notifications from being posted.
     */
    public static void pauseIt(Context context) {
        sendCmd(context, "off");
    }

    /**
     * startService creates the service first if needed, so onCreate has started the thread before
     * onStartCommand runs.
     */
    private static void sendCmd(Context context, String cmd) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("cmd", cmd);
        context.startService(intent);
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(LTAG, "Create");
        // start() blocks until run() has built the handler, so onStartCommand can send messages as
        // soon as this returns.
        backgroundThread = new BackgroundThread();
        backgroundThread.start();
    }

    @Override
    public void onDestroy() {
        Log.d(LTAG, "Destroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags,  int startId) {
        // A null intent comes from the system restarting a sticky service; that restart is treated
        // as "on".
        String cmd = "on";

        if (intent != null) {
            cmd = intent.getStringExtra("cmd");
        }


        // Read on every command so that a login or logout in the WebView is picked up; a null
        // cookie makes the thread close the socket.
        String session = CookieManager.getInstance().getCookie(KolData.getGameDomain());
        // Queued before the on/off message, and the looper handles messages in send order, so the
        // socket already matches the new cookie when activation emits on it.
        backgroundThread.setCookie(session);

        switch (cmd) {
            case "on":
                Log.d(LTAG, "Activating background");
                backgroundThread.activateBackground();
                break;
            case "off":
                Log.d(LTAG, "Pausing background");
                backgroundThread.desactivateBackground();
                break;
        }

        // START_STICKY has the system recreate the service after it is killed, and then
        // onStartCommand gets a null intent.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LTAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.d(LTAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(LTAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    /**
     * Looper thread that owns the socket and the notification map. The socket and cookie change
     * only through handler messages, and currentNotifications changes only in notification:refresh
     * callbacks.
     */
    class BackgroundThread extends Thread {
        private Handler handler;
        /**
         * volatile so that writes made on the handler thread are seen by the socket listener
         * callbacks, which read it and need not run on this thread.
         */
        private volatile boolean backgroundActive;
        private Socket privateSocket;
        /**
         * Two-party handshake: start() and run() each call exchange, and neither goes on until
         * both have, so handler is assigned before start() returns.
         */
        private Exchanger<Boolean> readyToUse = new Exchanger<Boolean>();
        /**
         * Cookie the open socket was created with; null when no socket should be open.
         */
        private String currentCookie;
        /**
         * Id-to-type map of the last list received; null until the first refresh loads it from
         * preferences.
         */
        HashMap<Integer, String> currentNotifications;
        /**
         * Persists the map so that a restarted process does not repost notifications it already
         * showed.
         */
        SharedPrefHelper prefHelper = new SharedPrefHelper(NotificationService.this);

        public BackgroundThread() {
            this.backgroundActive = false;
        }

        @Override
        synchronized public void start() {
            super.start();
            try {
                // Blocks the calling thread (the service's onCreate) until run() reaches its own
                // exchange.
                readyToUse.exchange(true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each command is wrapped in a Bundle under "cmd" and sent to handler, so state changes
         * run on this thread in send order; the same pattern is used by desactivateBackground and
         * setCookie.
         */
        public void activateBackground() {
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "act");
            Message message = Message.obtain();
            message.obj = bundle;
            handler.sendMessage(message);
        }

        public void desactivateBackground() {
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "des");
            Message message = Message.obtain();
            message.obj = bundle;
            handler.sendMessage(message);
        }

        /**
         * A null cookie is passed through unchanged and makes the handler close the socket.
         */
        public void setCookie(String cookie) {
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "cookie");
            bundle.putString("cookie", cookie);
            Message message = Message.obtain();
            message.obj = bundle;
            handler.sendMessage(message);
        }

        @Override
        public void run() {
            // Must come before the Handler is built, because the no-argument Handler binds to the
            // current thread's looper.
            Looper.prepare();

            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = (Bundle)msg.obj;
                    // Any other cmd value matches no case and is ignored.
                    switch (bundle.getString("cmd")) {
                        case "act":
                            backgroundActive = true;
                            // Announces the phone status on a socket that already exists; a socket
                            // that connects later does this in its connect listener instead.
                            if (privateSocket != null) {
                                privateSocket.emit("status-change", "connected_phone");
                            }
                            Log.d(LTAG, "Background activated");
                            break;
                        case "des":
                            backgroundActive = false;
                            Log.d(LTAG, "Background paused");
                            break;
                        case "cookie":
                            String cookie = bundle.getString("cookie");
                            // Only non-null cookies reach initializeSocket; a null cookie drops
                            // the socket and the stored cookie.
                            if (cookie != null) {
                                initializeSocket(cookie);
                            } else {
                                closeSocket();
                            }
                            break;
                    }
                }
            };

            try {
                // Second half of the handshake with start(); the service's thread can continue
                // only after handler has been assigned.
                readyToUse.exchange(true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Runs this thread's message loop from here on, handling the queued commands.
            Looper.loop();
        }

        /**
         * off() removes every listener before close, so events fired by closing reach none of
         * them. Clearing currentCookie makes the next non-null cookie always open a new socket.
         */
        private void closeSocket() {
            if (privateSocket != null) {
                privateSocket.off();
                privateSocket.close();
                privateSocket = null;
            }
            currentCookie = null;
        }

        private void initializeSocket(String cookie) {
            // Both null means no socket exists and none is wanted.
            if (cookie == null && currentCookie == null) {
                return; // nothing changes
            }

            // Reconnects only when the cookie differs, so repeated on/off commands with the same
            // cookie keep the current socket. The null checks come first because cookie.equals
            // would throw on a null cookie.
            if ((cookie == null && currentCookie != null) ||
                    (cookie != null && currentCookie == null) ||
                    !cookie.equals(currentCookie)) {

                if (privateSocket != null) {
                    closeSocket();
                }

                currentCookie = cookie;

                if (currentCookie != null) {
                    try {
                        privateSocket = createSocket(cookie);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Listeners are attached before connect() so that no early event fires without them.
         */
        private Socket createSocket(final String cookie) throws URISyntaxException {
            Socket socket = KolSocketIo.createSocket(cookie);

            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d(LTAG, "Connected");
                    // Announces the status on every connect or reconnect while active, which
                    // covers a socket that connected after activation.
                    if (backgroundActive) {
                        socket.emit("status-change", "connected_phone");
                    }
                }
            }).on("friends:status-change", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            }).on("notification:refresh", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d(LTAG, "Notification");
                    // args[0] is taken as the server's full current list of notifications.
                    processNotifications((JSONArray) args[0]);
                }
            }).on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d(LTAG, "Got disconnected");
                }
            });
            socket.connect();
            return socket;
        }

        private void processNotifications(JSONArray data) {
            // Loaded lazily, so the first refresh after a process start compares against the saved
            // list.
            if (currentNotifications == null) {
                currentNotifications = readCurrentNotifications();
            }
            HashMap<Integer, String> newNotifications = new HashMap<>();
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Malformed entries (JSONException) and unknown types (null from makeNotifInfo) are
            // skipped and left out of the new map, so one shown earlier is cancelled below.
            for (Integer i = 0; i < data.length(); i++) {
                NotifInfo ni = null;
                try {
                    ni = makeNotifInfo(data.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ni != null) {
                    // While paused nothing is posted, but entries still go into the map below, so
                    // anything received while paused stays silent after reactivation unless its
                    // type changes.
                    if (backgroundActive) {
                        // Posted when the id is new or its type changed; an unchanged id and type
                        // pair is not posted again, even if the user dismissed it.
                        if (!currentNotifications.containsKey(ni.id) ||
                                !currentNotifications.get(ni.id).equals(ni.type)) {
                            showNotification(ni);
                        }
                    }
                    newNotifications.put(ni.id, ni.type);
                }
            }
            // Ids missing from the new list are cancelled. Example: old {5: item_expired, 7:
            // watch_player} and data [7 watch_player, 9 league_promotion] while active post only
            // 9, cancel 5, and leave {7, 9}.
            for (Map.Entry<Integer, String> oldEntry : currentNotifications.entrySet()) {
                if (!newNotifications.containsKey(oldEntry.getKey()))  {
                    notificationManager.cancel(oldEntry.getKey());
                }
            }
            // Saved after every refresh, so a restarted process compares against the last list
            // instead of reposting everything.
            currentNotifications = newNotifications;
            saveCurrentNotifications(currentNotifications);
        }

        /**
         * A missing id, type, params or any field a case reads throws JSONException, and the
         * caller then skips the entry; any type not listed below returns null.
         */
        private NotifInfo makeNotifInfo(JSONObject data) throws JSONException {
            NotifInfo ni = new NotifInfo();
            JSONObject params;

            ni.id = data.getInt("id");
            ni.type = data.getString("type");
            params = data.getJSONObject("params");

            switch (ni.type) {
                case "training_completed":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_TITLE);
                    // An unknown training_category leaves message null but still returns the
                    // entry.
                    switch (params.getString("training_category")) {
                        case "TECH":
                            // Builds "<jersey> <first> <last> " plus the category template
                            // formatted with the point count; for example, jersey "10", names "A"
                            // and "B" and 3 points give "10 A B " followed by the template filled
                            // with 3.
                            ni.message = params.getString("player_jersey_number") + " " +
                                    params.getString("player_first_name") + " " +
                                    params.getString("player_last_name") + " " +
                                    String.format(
                                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_TECH),
                                            params.getInt("training_nb_point"));
                            break;
                        case "PHYS":
                            ni.message = params.getString("player_jersey_number") + " " +
                                    params.getString("player_first_name") + " " +
                                    params.getString("player_last_name") + " " +
                                    String.format(
                                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_PHYS),
                                            params.getInt("training_nb_point"));
                            break;
                        case "GKTECH":
                            ni.message = params.getString("player_jersey_number") + " " +
                                    params.getString("player_first_name") + " " +
                                    params.getString("player_last_name") + " " +
                                    String.format(
                                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_GKTECH),
                                            params.getInt("training_nb_point"));
                            break;
                        case "MENTAL":
                            ni.message = params.getString("player_jersey_number") + " " +
                                    params.getString("player_first_name") + " " +
                                    params.getString("player_last_name") + " " +
                                    String.format(
                                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_MENTAL),
                                            params.getInt("training_nb_point"));
                            break;
                        default:
                            break;
                    }
                    break;
                case "friendship_request":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIENDSHIP_TITLE);
                    ni.message = params.getString("user_first_name") + " " +
                            params.getString("user_last_name") + " " +
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIENDSHIP_RECEIVED);
                    break;
                case "friendship_accepted":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIENDSHIP_TITLE);
                    ni.message = params.getString("user_first_name") + " " +
                            params.getString("user_last_name") + " " +
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIENDSHIP_ACCEPTED);
                    break;
                case "cancelled_challenge":
                    // Both challenge types use this title resource; only their message templates
                    // differ.
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIEND_CANCELLED_INVITATION_BUTTON_RECHALLENGE);
                    ni.message = params.getString("friend_first_name") + " " +
                            params.getString("friend_last_name") + " " +
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIEND_CANCELLED_INVITATION);
                    break;
                case "friend_challenge":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIEND_CANCELLED_INVITATION_BUTTON_RECHALLENGE);
                    ni.message = params.getString("friend_first_name") + " " +
                            params.getString("friend_last_name") + " " +
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIEND_INVITATION);
                    break;
                case "item_expired":
                    ni.title = params.getString("item_name");
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_ITEM_EXPIRED);
                    break;
                case "objective_completed":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_OBJECTIVE_COMPLETED_TITLE);
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_OBJECTIVE_COMPLETED_DESC);
                    break;
                case "achievement_completed":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_ACHIEVEMENT_COMPLETED_TITLE);
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_ACHIEVEMENT_COMPLETED_DESC);
                    break;
                case "league_demotion":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_DEMOTION_TITLE);
                    // The old league name and then the new one are passed to the template, in that
                    // order.
                    ni.message = String.format(
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_DEMOTION_DESC),
                            params.getString("old_league_name"),
                            params.getString("new_league_name"));
                    break;
                case "league_assigned":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_AUTOJOINED_LEAGUE_TITLE);
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_AUTOJOINED_LEAGUE_DESC);
                    break;
                case "autojoined_league_queue":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_AUTOJOIN_LEAGUE_QUEUE_TITLE);
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_AUTOJOIN_LEAGUE_QUEUE_DESC);
                    break;
                case "league_game_started":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_GAME_STARTED_TITLE);
                    ni.message = String.format(
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_GAME_STARTED_DESC),
                            params.getString("home_team_name"));
                    break;
                case "league_maintenance_games":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_MAINTENANCE_TODAY_GAMES_TITLE);
                    ni.message = String.format(
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_MAINTENANCE_TODAY_GAMES_DESC),
                            params.getInt("league_day"));
                    break;
                case "league_switch_obsolete":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_SWITCH_OBSOLETE_TITLE);
                    ni.message = String.format(
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_SWITCH_OBSOLETE_DESC),
                            params.getString("old_league_name"),
                            params.getString("new_league_name"));
                    break;
                case "league_switch_obsolete_none":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_SWITCH_OBSOLETE_NONE_TITLE);
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_SWITCH_OBSOLETE_NONE_DESC);
                    break;
                case "league_promotion":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_PROMOTION_TITLE);
                    ni.message = String.format(
                            getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_PROMOTION_DESC),
                            params.getString("old_league_name"),
                            params.getString("new_league_name"));
                    break;
                case "player_suspended":
                    // Player cases put "#<jersey> <first> <last>" in the title, whereas training
                    // puts the name without "#" into the message.
                    ni.title = "#" + params.getString("player_jersey_number") + " " +
                            params.getString("player_first_name") + " " +
                            params.getString("player_last_name");
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_PLAYER_SUSPENDED_DESC);
                    break;
                case "player_free_agent":
                    ni.title = "#" + params.getString("player_jersey_number") + " " +
                            params.getString("player_first_name") + " " +
                            params.getString("player_last_name");
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_PLAYER_FREE_AGENT);
                    break;
                case "player_offer":
                    ni.title = "#" + params.getString("player_jersey_number") + " " +
                            params.getString("player_first_name") + " " +
                            params.getString("player_last_name");
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_PLAYER_OFFER);
                    break;
                case "better_player_offer":
                    ni.title = "#" + params.getString("player_jersey_number") + " " +
                            params.getString("player_first_name") + " " +
                            params.getString("player_last_name");
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_BETTER_PLAYER_OFFER);
                    break;
                case "player_contract_expire":
                    ni.title = "#" + params.getString("player_jersey_number") + " " +
                            params.getString("player_first_name") + " " +
                            params.getString("player_last_name");
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_PLAYER_CONTRACT_EXPIRE);
                    break;
                case "team_players_contracts_expire":
                    ni.title = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TEAM_PLAYERS_CONTRACTS_EXPIRE_TITLE);
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TEAM_PLAYERS_CONTRACTS_EXPIRE_DESC);
                    break;
                case "watch_player":
                    ni.title = "#" + params.getString("player_jersey_number") + " " +
                            params.getString("player_first_name") + " " +
                            params.getString("player_last_name");
                    ni.message = getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_WATCH_PLAYER);
                    break;
                // Null tells processNotifications to drop the entry.
                default:
                    ni = null;
            }

            return ni;
        }

        public void showNotification(NotifInfo ni) {
            // The large icon is decoded again on each call.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.kol);
            // Channel id "kol" must match the channel created below on Android 8 and later;
            // auto-cancel removes the notification when it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationService.this, "kol")
                    .setContentTitle(ni.title)
                    .setContentText(ni.message)
                    .setTicker("Kickoff Legends")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(ni.message))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(bm)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.kol_24_24);

            // makeNotifInfo never assigns intent, so every notification built here opens
            // KolMainActivity.
            Intent resultIntent = ni.intent;
            if (resultIntent == null) {
                resultIntent = new Intent(NotificationService.this, KolMainActivity.class);
            }

            // Adds the activity's declared parent activities to the back stack, so Back from the
            // opened screen moves up within the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(NotificationService.this);
            stackBuilder.addNextIntentWithParentStack(resultIntent);
            // Request code 0 is used for every notification, so they all share one PendingIntent
            // that FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE is required for PendingIntents on
            // Android 12 and later.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
            builder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Since Android 8 a notification without an existing channel is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists keeps the user's settings for it, so this
                // can run for every notification.
                notificationManager.createNotificationChannel(new NotificationChannel("kol", "Kickoff Legends", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // ni.id serves as the notification id, so a later post with the same id replaces this
            // one, and processNotifications can cancel it by the server id.
            notificationManager.notify(ni.id, builder.build());
        }

        /**
         * Parses entries stored as "id~type"; for example, "12~item_expired" becomes 12 →
         * item_expired. Entries without "~", or that split into other than two parts (such as
         * "12~" or a type containing "~"), are dropped, and a non-numeric id makes parseInt throw.
         */
        private HashMap<Integer, String> readCurrentNotifications() {
            HashMap<Integer, String> notifications = new HashMap<>();
            for (String s : prefHelper.getArray("notifications")) {
                if (s.contains("~")) {
                    String[] parts = s.split("~");
                    if (parts.length == 2) {
                        notifications.put(Integer.parseInt(parts[0]), parts[1]);
                    }
                }
            }
            return notifications;
        }

        private void saveCurrentNotifications(HashMap<Integer, String> currentNotifications) {
            ArrayList<String> strings = new ArrayList<>();
            for (Map.Entry<Integer, String> notification : currentNotifications.entrySet() ) {
                // Writes the "id~type" form that readCurrentNotifications parses; HashMap
                // iteration order is unspecified, so the stored order varies.
                strings.add(String.format("%d~%s", notification.getKey(), notification.getValue()));
            }
            prefHelper.saveArray("notifications", strings);
        }
    }

    /**
     * Plain holder filled by makeNotifInfo. id doubles as the Android notification id and the map
     * key, and type is the value that change detection compares.
     */
    private class NotifInfo {
        public int id;
        public String type;
        public String title;
        public String message;
        public Intent intent;
    }
}
