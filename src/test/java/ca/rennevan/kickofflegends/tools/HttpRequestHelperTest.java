/*
 * Runs HttpRequestHelper against a local game server under Robolectric. setUp starts the server
 * and builds the helper with an error handler that records each routed status. It also records
 * every queue size change. Responses come through the main looper, so await idles that looper
 * while polling a condition.
 */
package ca.rennevan.kickofflegends.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestHelperTest {
    private GameServer server;
    private HttpRequestHelper helper;
    /**
     * The handler's routes in arrival order; the second test sorts them because its three failures
     * can finish in any order.
     */
    private final List<String> routed = new ArrayList<>();
    /**
     * Every reported queue size, so a test can check both a peak and the return to zero.
     */
    private final List<Integer> counts = new ArrayList<>();

    @Before
    public void setUp() {
        server = GameServer.start(0);
        helper = new HttpRequestHelper(RuntimeEnvironment.getApplication(), server.origin(), new HttpRequestHelper.ErrorHandler() {
            @Override
            public void on400(HttpRequestHelper requestHelper, VolleyError error) { routed.add("400"); }

            @Override
            public void on403(HttpRequestHelper requestHelper, VolleyError error) { routed.add("403"); }

            @Override
            public void on404(HttpRequestHelper requestHelper, VolleyError error) { routed.add("404"); }

            @Override
            public void onError(HttpRequestHelper requestHelper, VolleyError error) { routed.add("error"); }
        });
        helper.addRequestInProgressNotificationListener(new HttpRequestHelper.RequestInProgressNotificationListener() {
            @Override
            public void onQueueSizeChanged(int queueSize) { counts.add(queueSize); }
        });
    }

    @After
    public void tearDown() {
        // Stops the server after each test, as setUp starts a new one for every test.
        server.stop();
    }

    @Test
    public void sessionCookieFromLoginIsKeptSentAndDeleted() throws Exception {
        final List<Map<String, String>> loginHeaders = new ArrayList<>();
        helper.makeJsonObjRequest(Request.Method.GET, server.origin() + "/login/dev/1", null,
                new HttpRequestHelper.ExtendedResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers) {
                        loginHeaders.add(headers);
                    }
                }, null);
        await(() -> !loginHeaders.isEmpty());
        // The login response carries the session cookie in its headers, and the helper reports
        // having stored it.
        assertNotNull(loginHeaders.get(0).get("Set-Cookie"));
        assertTrue(helper.hasSessionCookie());

        final List<JSONObject> me = new ArrayList<>();
        helper.makeJsonObjRequest(Request.Method.GET, server.origin() + "/api/me", null, me::add);
        await(() -> !me.isEmpty());
        // The request sets no credentials of its own, so id 1 shows the cookie from the dev login
        // for user 1 was sent.
        assertEquals("the cookie went with the request", 1, me.get(0).getInt("id"));

        helper.deleteSessionCookie();
        assertFalse(helper.hasSessionCookie());
        helper.makeJsonObjRequest(Request.Method.GET, server.origin() + "/api/me", null, me::add);
        // Without the cookie the server answers 403, and with no error listener on the request it
        // goes to on403; me keeps its single entry.
        await(() -> !routed.isEmpty());
        assertEquals("[403]", routed.toString());
        assertEquals(1, me.size());
    }

    @Test
    public void errorsGoToTheHandlerByStatusUnlessTheRequestHasItsOwnListener() throws Exception {
        final List<VolleyError> own = new ArrayList<>();
        // No login has happened in this test, so /api/me fails with 403 and the request's own
        // error listener receives it instead of the handler.
        helper.makeJsonObjRequest(Request.Method.GET, server.origin() + "/api/me", null, r -> fail(), own::add);
        await(() -> !own.isEmpty());
        assertEquals(403, own.get(0).networkResponse.statusCode);

        helper.makeJsonObjRequest(Request.Method.GET, server.origin() + "/api/me", null, r -> fail());
        await(() -> routed.size() == 1);
        helper.makeJsonArrayRequest(server.origin() + "/no/such/path", r -> fail());
        // A picture is no JSON: a parse error counts as any other error.
        helper.makeJsonObjRequest(Request.Method.GET, server.origin() + "/static/x.png", null, r -> fail());
        await(() -> routed.size() == 3);
        Collections.sort(routed);
        assertEquals("[403, 404, error]", routed.toString());
        // Waits until the last reported size is zero, then checks the count reached 2 at some
        // point, with at least two requests in flight at once.
        await(() -> counts.get(counts.size() - 1) == 0);
        assertTrue("requests in progress were counted", counts.contains(2));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails once 10000 ms have passed; each round idles the main looper so queued response
            // callbacks run, then sleeps 10 ms.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
