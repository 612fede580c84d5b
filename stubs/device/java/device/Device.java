/*
 * Stand-in for the Android device that hosts the app: Robolectric plays the phone, with Google Play services on it
 * (PlayServices). It gives the phone a stored server setting that points at the game server stand-in, starts the app
 * the way Android does (KolApplication, then the launcher activity), follows the activities the app starts, waits for
 * the app's network work, and reads or photographs the screen. The README's start command (StartApp) and the tests use it.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.TwitterCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    public static final String PACKAGE = "ca.rennevan.kickofflegends";

    public final GameServer server;
    public final Application app;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * Starts the game server stand-in, stores its address as the phone's SERVER_ADDRESS setting (the app's
     * "KoL" preferences) with the other stored preferences given as key, value pairs, then starts the app. Needs the test's @LazyApplication(LazyLoad.ON), so that the app is
     * created only here, after the setting was stored, as on a phone whose stored setting points at this machine.
     */
    public Device(int port, String... storedPrefs) throws IOException {
        server = GameServer.start(port);
        StringBuilder map = new StringBuilder("<map><string name=\"SERVER_ADDRESS\">" + server.origin() + "</string>");
        for (int i = 0; i < storedPrefs.length; i += 2) {
            map.append("<string name=\"").append(storedPrefs[i]).append("\">")
                    .append(storedPrefs[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append("</string>");
        }
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir").resolve("shared_prefs");
        Files.createDirectories(prefs);
        Files.write(prefs.resolve("KoL.xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                + map + "</map>\n").getBytes("UTF-8"));
        // Frames come every 16 ms of the phone's clock, as on a screen, so an endless animation (a spinning icon)
        // doesn't keep the main looper busy forever; waitFor moves that clock on with real time.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = RuntimeEnvironment.getApplication();
        PlayServices.install(app);
    }

    /**
     * A phone that signed in with Google before, and saw the dashboard's tutorial then: the app signs in again at
     * start with the stored token and opens the dashboard.
     */
    public static Device signedIn() throws IOException {
        return new Device(0, "GoogleToken", "id_token=stored-google-token",
                "AllIntroViewed", "[\"" + PACKAGE + ".intros.intros.dashboard.DashboardIntro\"]");
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        return start(intent);
    }

    /** Creates, starts and resumes the activity that the intent names, pausing and stopping the current one. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!activities.isEmpty()) {
                current().pause();
            }
            // As on a phone, an activity that finishes in onCreate is never started or shown.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            if (!activities.isEmpty()) {
                current().stop();
            }
            activities.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the phone: Android saves the current activity's state, ends it, and builds it anew from that state (the
     * frames of the paused clock never give the window focus that Robolectric's own recreate waits for).
     */
    public Activity rotate() {
        ActivityController<? extends Activity> old = activities.remove(activities.size() - 1);
        Bundle state = new Bundle();
        old.pause().saveInstanceState(state).stop().destroy();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(old.get().getClass(), old.get().getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        activities.add(controller);
        return controller.get();
    }

    /**
     * The user leaves the current activity for another app's screen (the Home screen, Google's sign-in) and comes
     * back to it: it is paused and stopped, then restarted and resumed.
     */
    public void leaveAndReturn() {
        current().pause().stop();
        current().restart().resume();
    }

    private ActivityController<? extends Activity> current() {
        return activities.get(activities.size() - 1);
    }

    public Activity activity() {
        return current().get();
    }

    /** Waits until the current activity asks for another one of the app's, then starts it; null on time out. */
    public Activity next(long millis) {
        waitFor(() -> peekOwn() != null, millis);
        return follow();
    }

    /** Starts the app's activity that the current one asked for, if any; returns it, or null. */
    public Activity follow() {
        return peekOwn() == null ? null : start(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The next started activity of this app. Other apps' activities (Google's sign-in, a browser) aren't on this
     * phone: a test answers them itself, and they are passed over here.
     */
    private Intent peekOwn() {
        Intent next;
        while ((next = shadowOf(app).peekNextStartedActivity()) != null
                && (next.getComponent() == null || !next.getComponent().getClassName().startsWith(PACKAGE))) {
            shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** Runs the main looper until the condition holds, waiting for the app's network threads; false on time out. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The texts a person sees on the current activity: every shown TextView (buttons included) with a text. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the current activity's window into a PNG file (needs @GraphicsMode(NATIVE) for a real rendering). */
    public void screenshot(String file, int width, int height) throws IOException {
        View root = activity().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Switches the phone off: the game server stops, and the app's process ends. */
    public void close() {
        server.stop();
        endProcess();
    }

    /**
     * Robolectric gives each test a new app but keeps the statics of libraries: the sign-in SDKs' sessions, the
     * broadcast manager that holds every earlier Login's Facebook token tracker, and Picasso's instance, whose memory
     * cache would draw a later phone's images without asking that phone's server whenever the two servers' addresses
     * are the same. Drops them, as a new process would.
     */
    private static void endProcess() {
        try {
            Picasso picasso = (Picasso) dropStatic("com.squareup.picasso.Picasso", "singleton");
            if (picasso != null) {
                // Its last step, unregistering its receiver from this app, is posted to the main looper.
                picasso.shutdown();
                shadowOf(Looper.getMainLooper()).idle();
            }
            AccessToken.setCurrentAccessToken(null);
            TwitterCore.getInstance().getSessionManager().setActiveSession(null);
            dropStatic("android.support.v4.content.LocalBroadcastManager", "mInstance");
            dropStatic("com.facebook.AccessTokenManager", "instance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the class's static field to null; returns what it held. */
    private static Object dropStatic(String type, String name) throws ReflectiveOperationException {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        Object held = field.get(null);
        field.set(null, null);
        return held;
    }
}
