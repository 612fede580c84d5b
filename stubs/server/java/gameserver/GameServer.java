// Stand-in for the app's game server (the real one cannot be had). It serves the app's HTTP API (Api.java)
// and its socket.io namespace /private on ONE origin http://127.0.0.1:PORT, using netty-socketio 1.7.x:
// the non-socket.io HTTP paths are answered by a handler put into netty-socketio's own pipeline.
package gameserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GameServer {
    static final ObjectMapper M = new ObjectMapper();

    private final SocketIOServer io;
    private final SocketIONamespace ns;
    private final Api api;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final List<String[]> bodies = Collections.synchronizedList(new ArrayList<String[]>());
    private int port;

    public static GameServer start(int port) {
        return start(port, new File("stubs/server/data"));
    }

    /** Binds 127.0.0.1:port (0 = ephemeral) and loads the JSON files of dataDir. */
    public static GameServer start(int port, File dataDir) {
        return new GameServer(port, dataDir);
    }

    private GameServer(int wantedPort, File dataDir) {
        api = new Api(this);
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(wantedPort);
        c.setHttpCompression(false);
        c.setWebsocketCompression(false);
        // engine.io handshake: the session cookie of a login is required.
        c.setAuthorizationListener(hd -> api.userOfCookie(hd.getHttpHeaders().get("Cookie")) != null);
        io = new SocketIOServer(c);
        final HttpHandler http = new HttpHandler();
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline p) {
                super.addSocketioHandlers(p);
                p.addBefore(AUTHORIZE_HANDLER, "gameApi", http);
            }
        });
        ns = io.addNamespace("/private");
        api.listen(ns);
        synchronized (api) {
            ChannelFuture f = (ChannelFuture) io.startAsync();
            f.syncUninterruptibly();
            port = ((InetSocketAddress) f.channel().localAddress()).getPort();
            api.load(dataDir, origin());
        }
        System.out.println("GameServer listening on " + origin() + " data " + dataDir);
    }

    public int port() { return port; }

    public String origin() { return "http://127.0.0.1:" + port; }

    public void stop() {
        io.stop();
        api.timer.shutdownNow();
    }

    /** "METHOD /path?query" of every HTTP request, and "SOCKET event" of every event a client sent, in order. */
    public List<String> requests() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /** Body (JSON text, "" if none) of the last request (or SOCKET event) whose log line starts with the prefix. */
    public String lastBody(String methodAndPathPrefix) {
        List<String> found = bodies(methodAndPathPrefix);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Bodies of every request (or SOCKET event) whose log line starts with the prefix, in order. */
    public List<String> bodies(String methodAndPathPrefix) {
        List<String> found = new ArrayList<>();
        synchronized (bodies) {
            for (String[] b : bodies) {
                if (b[0].startsWith(methodAndPathPrefix)) found.add(b[1]);
            }
        }
        return found;
    }

    /**
     * Emits the event to every connected /private client. Each arg may be a Jackson JsonNode, a String holding
     * JSON (starting with '{' or '['; any other String is sent as a string), an org.json JSONObject/JSONArray
     * (sent via its toString()), a java Map/List, a Number or a Boolean.
     */
    public void push(String event, Object... args) {
        ns.getBroadcastOperations().sendEvent(event, toJson(args));
    }

    /**
     * Changes the stored data: key is a dot path into the store (users, teams, players, games, leagues, items,
     * misc, settings), "me." meaning "users.1.". E.g. set("me.team_id", 0), set("players.100.energy", 50),
     * set("settings.can_enter", false), set("settings.reason", "busy"), set("settings.fail_path", "/api/me") with
     * set("settings.fail_status", 403) (500 if unset) to make one path fail until set("settings.fail_path", ""). Values as for push().
     */
    public void set(String key, Object value) {
        api.set(key, (JsonNode) toJson(value)[0]);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, args.length > 1 ? new File(args[1]) : new File("stubs/server/data"));
        Thread.currentThread().join();
    }

    // ---- plumbing used by Api

    void record(String line, String body) {
        log.add(line);
        bodies.add(new String[] {line, body == null ? "" : body});
        System.out.println(line);
    }

    /** Emits to the /private clients of one user. */
    void pushTo(int userId, String event, Object... args) {
        for (SocketIOClient cl : ns.getAllClients()) {
            if (Integer.valueOf(userId).equals(cl.get("uid"))) cl.sendEvent(event, toJson(args));
        }
    }

    static Object[] toJson(Object... args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            try {
                if (a instanceof String && (((String) a).startsWith("{") || ((String) a).startsWith("["))) {
                    a = M.readTree((String) a);
                } else if (a != null && a.getClass().getName().startsWith("org.json.")) {
                    a = M.readTree(a.toString());
                } else if (!(a instanceof JsonNode)) {
                    a = M.valueToTree(a);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            out[i] = a;
        }
        return out;
    }

    /** Answers every HTTP request that is not for /socket.io; those go on to netty-socketio's handlers. */
    @ChannelHandler.Sharable
    private class HttpHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest)
                    || new QueryStringDecoder(((FullHttpRequest) msg).uri()).path().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            FullHttpResponse res;
            try {
                String body = req.content().toString(StandardCharsets.UTF_8);
                Api.Resp r = api.handle(req.method().name(), req.uri(), body, req.headers().get("Cookie"));
                res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(r.status),
                        Unpooled.wrappedBuffer(r.body));
                res.headers().set(HttpHeaderNames.CONTENT_TYPE, r.type);
                res.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store");
                for (Map.Entry<String, String> h : r.headers.entrySet()) res.headers().set(h.getKey(), h.getValue());
                HttpUtil.setContentLength(res, r.body.length);
            } finally {
                req.release();
            }
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            HttpUtil.setKeepAlive(res, keepAlive);
            ChannelFuture f = ctx.writeAndFlush(res);
            if (!keepAlive) f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    // helpers for the socket listeners in Api
    static void ack(AckRequest ack, Object... data) {
        if (ack.isAckRequested()) ack.sendAckData(toJson(data));
    }

    static ObjectNode obj() { return M.createObjectNode(); }

    static ArrayNode arr() { return M.createArrayNode(); }
}
