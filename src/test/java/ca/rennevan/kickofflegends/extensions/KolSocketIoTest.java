package ca.rennevan.kickofflegends.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ca.rennevan.kickofflegends.KolApplication;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.User;

import com.android.volley.Request;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = KolSocketIoTest.App.class)
public class KolSocketIoTest {
    private static GameServer server;

    /** The app as installed, with its server setting pointing at the stand-in before it starts. */
    public static class App extends KolApplication {
        @Override
        public void onCreate() {
            server = GameServer.start(0);
            new SharedPrefHelper(this).saveString("SERVER_ADDRESS", server.origin());
            super.onCreate();
        }
    }

    private KolApplication app;

    @Before
    public void logInAndConnect() throws Exception {
        app = (KolApplication) RuntimeEnvironment.getApplication();
        KolData.get().requestHelper.makeJsonObjRequest(Request.Method.GET, server.origin() + "/login/dev/1", null, r -> { });
        await(() -> KolData.get().requestHelper.hasSessionCookie());
        assertTrue(app.ensureLoggedIn());
        await(() -> server.requests().contains("SOCKET connect"));
    }

    @After
    public void tearDown() {
        KolSocketIo.destroyInstance();
        server.stop();
    }

    @Test
    public void screenStatusReachesTheServer() throws Exception {
        app.setStatus(User.STATUS_DASHBOARD);
        await(() -> "\"dashboard\"".equals(server.lastBody("SOCKET status-change")));
    }

    @Test
    public void pushedCountersReachMe() throws Exception {
        final KolData.Me[] me = new KolData.Me[1];
        KolData.get().me.addListener(m -> me[0] = m);
        await(() -> me[0] != null);
        server.push("user:update", "{\"type\":\"stars\",\"metadata\":{\"quantity\":42}}");
        server.push("user:update", "{\"type\":\"millions\",\"metadata\":{\"quantity\":7}}");
        server.push("user:update", "{\"type\":\"games_count\",\"metadata\":{\"quantity\":3}}");
        await(() -> me[0].getMyMillions() == 7 && me[0].getMyGameCount() == 3);
        assertEquals("42", me[0].getMyStars());
    }

    @Test
    public void pushedFriendStatusReachesFriendships() throws Exception {
        final KolData.FriendshipInfo[] info = new KolData.FriendshipInfo[1];
        KolData.get().myFriendships.addListener(i -> info[0] = i);
        // The server sends every friend after the connect.
        await(() -> info[0] != null && info[0].getUserById(2) != null);
        server.push("friends:status-change", "{\"id\":2,\"connected\":true,\"status\":\"playing\"}");
        await(() -> "playing".equals(info[0].getUserById(2).Status));
        assertTrue(info[0].getUserById(2).Connected);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
