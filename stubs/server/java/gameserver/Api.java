// Stand-in for the app's game server: the HTTP routes (login, /api/*, web pages, images), the in-memory
// store they read and write (loaded from stubs/server/data/*.json), and the socket.io /private events.
package gameserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static gameserver.GameServer.M;
import static gameserver.GameServer.arr;
import static gameserver.GameServer.obj;

/**
 * Runs an in-memory game backend over HTTP and socket.io. load parses each data file into one JSON
 * tree (db); handle tries each request against the routes that routes() registers, in order;
 * listen wires the /private socket events. A session maps a kolsid cookie value to a user id, and
 * every /api/ path needs one. Routes change live db nodes in place and push updates through
 * server.pushTo, while view helpers return decorated deep copies. handle, set, load and every
 * socket handler lock this instance, so requests and events run one at a time; load must run
 * before handle, since db is null until then.
 */
class Api {
    /**
     * Default content type of every Resp and the type json() always uses.
     */
    static final String JSON = "application/json; charset=utf-8";
    /**
     * Decoded once when the class loads; handle serves these bytes as image/png for any /static/
     * path that no route matched.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Data files that load reads, in this order; each one becomes a top-level key of db, e.g.
     * users.json becomes db.users.
     */
    static final String[] FILES = {"users", "teams", "players", "games", "leagues", "items", "misc"};
    /**
     * Maps the category of a training transaction or training record to a player's attribute
     * group; both users fall back to technical_attributes for any other category.
     */
    static final Map<String, String> GROUPS = new HashMap<>();
    static {
        GROUPS.put("TECH", "technical_attributes");
        GROUPS.put("GKTECH", "gk_technical_attributes");
        GROUPS.put("PHYS", "physical_attributes");
        GROUPS.put("MENTAL", "mental_attributes");
    }

    /**
     * One HTTP answer. The only constructor overwrites the field defaults. headers keeps insertion
     * order and carries extras such as Set-Cookie and Location.
     */
    static class Resp {
        int status = 200;
        String type = JSON;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** What a route sees of a request. */
    static class Ctx {
        /**
         * Set by handle to the route regex's matcher on the path before the route runs; arg and
         * the routes read its groups.
         */
        Matcher m;
        /**
         * Query parameters from QueryStringDecoder; each name maps to all of its values.
         */
        Map<String, List<String>> q;
        /**
         * The request body as JSON; handle replaces a parse failure, null or a missing node with
         * an empty object, so it is never null.
         */
        JsonNode body;
        /**
         * uid and user are set only for /api/ paths; elsewhere uid stays 0 and user null.
         */
        int uid;
        ObjectNode user;
        /**
         * kolsid cookie value, or "" when the header has none.
         */
        String sid;

        /**
         * The route regexes capture digits only, so parsing fails only for numbers beyond int
         * range; the NumberFormatException then becomes a 500 in handle.
         */
        int arg(int i) { return Integer.parseInt(m.group(i)); }

        /**
         * First value of the parameter; later repeats of the same name are ignored.
         */
        String q(String name, String def) { return q.containsKey(name) ? q.get(name).get(0) : def; }
    }

    /**
     * A route returns a Resp to send as it is, any other JsonNode to send with 200, or null for a
     * 404.
     */
    interface Route { Object run(Ctx c) throws Exception; }

    /**
     * Used for request recording and for pushing events to a user's sockets.
     */
    private final GameServer server;
    /**
     * Each entry is {method, compiled Pattern, Route}; handle uses the first entry whose method
     * and whole-path regex match.
     */
    private final List<Object[]> routes = new ArrayList<>();
    /**
     * Session id to user id. login adds entries, /logout removes one, and several sessions of one
     * user can coexist.
     */
    private final Map<String, Integer> sessions = new HashMap<>();
    /**
     * Chat room id to member user ids, filled by chat:create_room and read by chat:message.
     */
    private final Map<String, List<Integer>> rooms = new HashMap<>();
    private ObjectNode db;
    private String origin;
    /**
     * Shared source of every new id: teams, items, lineup slots, offers, trainings, chat rooms and
     * payment payloads. Each use takes the value and increments it.
     */
    private int nextId = 10000;
    /**
     * Single daemon thread for delayed socket sends, so it never keeps the JVM alive on its own.
     */
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gameserver-timer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Registers the routes at once; db stays null until load.
     */
    Api(GameServer server) {
        this.server = server;
        routes();
    }

    /**
     * Replaces db completely, so values written earlier by set are lost. Each {{ORIGIN}} in a
     * file's text becomes origin before parsing. Any unreadable or invalid file aborts the load
     * with IllegalStateException.
     */
    synchronized void load(File dir, String origin) {
        this.origin = origin;
        db = obj();
        try {
            for (String f : FILES) {
                String text = new String(Files.readAllBytes(new File(dir, f + ".json").toPath()), StandardCharsets.UTF_8);
                db.set(f, M.readTree(text.replace("{{ORIGIN}}", origin)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load data from " + dir, e);
        }
        // settings is rebuilt after the files. mobile_user and steam_user pick the user id those
        // sign-ins use; can_enter and reason answer lobby:test_game_scene_access.
        ObjectNode s = db.putObject("settings");
        s.put("can_enter", true).put("reason", "").put("mobile_user", 1).put("steam_user", 1);
    }

    /**
     * Writes value at a dotted path, creating missing objects on the way; a leading "me." means
     * user 1. Example: set("me.millions", 5) walks users, then 1, and stores millions = 5. An
     * existing non-object step fails with ClassCastException.
     */
    synchronized void set(String key, JsonNode value) {
        String[] p = key.replaceFirst("^me\\.", "users.1.").split("\\.");
        ObjectNode o = db;
        for (int i = 0; i < p.length - 1; i++) o = o.has(p[i]) ? (ObjectNode) o.get(p[i]) : o.putObject(p[i]);
        o.set(p[p.length - 1], value);
    }

    /**
     * The user id behind the Cookie header's session, or null when there is no such session.
     */
    synchronized Integer userOfCookie(String cookie) {
        return sessions.get(sessionId(cookie));
    }

    /** The value of the kolsid cookie in a Cookie header, or "". */
    static String sessionId(String cookie) {
        // Parts split at the first "=", so values may themselves contain "=". Example: "a=1;
        // kolsid=x=y" yields "x=y". A part without "=" is skipped, and a null header yields "".
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv[0].equals("kolsid") && kv.length == 2) return kv[1];
        }
        return "";
    }

    // ---------------------------------------------------------------- HTTP

    synchronized Resp handle(String method, String uri, String body, String cookie) throws Exception {
        // Recorded first, so failed, forbidden and unknown requests appear in the record too.
        server.record(method + " " + uri, body);
        QueryStringDecoder d = new QueryStringDecoder(uri);
        String path = d.path();
        Ctx c = new Ctx();
        c.q = d.parameters();
        try {
            c.body = M.readTree(body);
        } catch (Exception e) {
            c.body = null;
        }
        if (c.body == null || c.body.isMissingNode()) c.body = obj();
        // Error knob: set("settings.fail_path", "/api/me") answers that path with settings.fail_status (500 if unset).
        if (path.equals(db.path("settings").path("fail_path").asText())) return json(db.path("settings").path("fail_status").asInt(500), obj());
        c.sid = sessionId(cookie);
        // Only /api/ paths require a session; login, web and static paths do not.
        Integer uid = sessions.get(c.sid);
        if (path.startsWith("/api/")) {
            if (uid == null) return json(403, obj());
            c.uid = uid;
            // c.user is the live stored node, so changes a route makes to it persist.
            c.user = (ObjectNode) o(db, "users").get("" + uid);
        }
        // Registration order decides between routes that could match the same method and path.
        for (Object[] r : routes) {
            if (!r[0].equals(method)) continue;
            c.m = ((Pattern) r[1]).matcher(path);
            if (!c.m.matches()) continue;
            Object out;
            try {
                out = ((Route) r[2]).run(c);
            } catch (Exception e) {
                e.printStackTrace();
                return json(500, obj().put("error", String.valueOf(e)));
            }
            // A Resp passes through unchanged; null means the looked-up thing does not exist.
            if (out instanceof Resp) return (Resp) out;
            return out == null ? json(404, obj()) : json(200, (JsonNode) out);
        }
        // Reached only when no route matched: static paths for any method, then GET pages under
        // /mobile-game, whose path is shown in the page.
        if (path.startsWith("/static/")) return new Resp(200, "image/png", PNG);
        if (method.equals("GET") && path.startsWith("/mobile-game")) return html(GAME_PAGE.replace("PATH", path));
        return json(404, obj());
    }

    /**
     * Its buttons call toggleDashboard and gotoNextGame on a JavaScript object named Android,
     * which the hosting web view has to provide. handle replaces PATH with the request path.
     */
    static final String GAME_PAGE = "<!DOCTYPE html><html><head><title>Game</title></head><body>"
            + "<p id=\"scene\">Game scene PATH (stand-in)</p>"
            + "<button onclick=\"Android.toggleDashboard()\">Dashboard</button>"
            + "<button onclick=\"Android.gotoNextGame()\">Next game</button></body></html>";

    /**
     * Appends, so calls made later in routes() lose to earlier ones on equal matches.
     */
    private void route(String method, String regex, Route r) {
        routes.add(new Object[] {method, Pattern.compile(regex), r});
    }

    private void routes() {
        // ---- sessions
        route("GET", "/login/dev/(\\d+)", c -> user(c.arg(1)) == null ? json(403, obj()) : login(c.arg(1), obj()));
        // google_v2 reads id_token, the others access_token. Any non-empty token signs in as
        // settings.mobile_user, whatever the provider or the token's value; an empty or missing
        // token gets 403.
        route("POST", "/login/mobile/(google_v2|facebook_v2|twitter)", c -> {
            String token = c.body.path(c.m.group(1).equals("google_v2") ? "id_token" : "access_token").asText("");
            return token.isEmpty() ? json(403, obj()) : login(o(db, "settings").get("mobile_user").asInt(), obj());
        });
        // The cookie's openid- id is never put into sessions, so the browser holds no valid
        // session until the return route's login replaces it.
        route("GET", "/login/openid/steam", c -> {
            // As the real OpenID start: a 302 to the provider's sign-in page, with the session cookie.
            Resp r = new Resp(302, "text/plain; charset=utf-8", new byte[0]);
            r.headers.put("Location", origin + "/openid/steam/provider");
            r.headers.put("Set-Cookie", "kolsid=openid-" + UUID.randomUUID() + "; Path=/");
            return r;
        });
        // The page clicks its own link after 100 ms, which completes the round trip without user
        // input.
        route("GET", "/openid/steam/provider", c -> html("<!DOCTYPE html><html><body><p>Steam sign-in (stand-in)</p>"
                + "<a id=\"signin\" href=\"/login/openid/steam/return?openid.mode=id_res\">Sign in</a>"
                + "<script>setTimeout(function(){document.getElementById('signin').click();},100);</script>"
                + "</body></html>"));
        // Signs in as settings.steam_user whatever the query carries.
        route("GET", "/login/openid/steam/return", c -> login(o(db, "settings").get("steam_user").asInt(), obj()));
        // Removing an unknown session id does nothing; Max-Age=0 asks the client to drop the
        // cookie.
        route("GET", "/logout", c -> {
            Resp r = json(200, obj());
            sessions.remove(c.sid);
            r.headers.put("Set-Cookie", "kolsid=; Path=/; Max-Age=0");
            return r;
        });

        // ---- me
        route("GET", "/api/me", c -> me(c.uid));
        // Only these three user fields and the team's name and team_theme can change; every other
        // key of the body is ignored. Team fields change only when the user's team_id names an
        // existing team.
        route("POST", "/api/me", c -> {
            for (String k : new String[] {"first_name", "last_name", "locale"}) {
                if (c.body.has(k)) c.user.set(k, c.body.get(k));
            }
            ObjectNode t = team(c.user.path("team_id").asInt());
            if (t != null && c.body.has("team")) {
                if (c.body.get("team").has("name")) t.set("name", c.body.get("team").get("name"));
                if (c.body.get("team").has("team_theme")) t.set("team_theme", c.body.get("team").get("team_theme"));
            }
            return obj();
        });
        // o creates an empty preferences object on the user when none exists, so even a GET can
        // add one.
        route("GET", "/api/me/preferences", c -> obj().set("user_preferences", o(c.user, "preferences")));
        route("POST", "/api/me/preferences", c -> {
            // Merges: keys present in the body replace stored ones, and the other stored keys
            // stay.
            o(c.user, "preferences").setAll((ObjectNode) o(c.body, "user_preferences"));
            return obj().set("user_preferences", o(c.user, "preferences"));
        });
        // pay never refuses, so the counter refills even when the user cannot afford
        // replenish_cost; millions only floor at 0.
        route("POST", "/api/me/replenish", c -> {
            pay(c.user, misc().path("replenish_cost").asInt(), 0);
            c.user.put("games_count", c.user.path("games_count_max").asInt());
            pushUser(c.uid, "games_count");
            return obj();
        });
        // An array of at most one lineup: the user's team lineup with players expanded, or empty.
        route("GET", "/api/me/lineups", c -> {
            ObjectNode t = team(c.user.path("team_id").asInt());
            return t != null && t.has("lineup") ? arr().add(lineup(t)) : arr();
        });
        // The team is found by its lineup id; if several teams share it, the last in store order
        // wins.
        route("POST", "/api/lineup/(\\d+)", c -> {
            ObjectNode t = null;
            for (JsonNode x : o(db, "teams")) {
                if (x.path("lineup").path("id").asInt() == c.arg(1)) t = (ObjectNode) x;
            }
            if (t == null) return null;
            // auto=1 leaves the stored lineup as it is and only returns it.
            if (!c.q("auto", "0").equals("1")) {
                ObjectNode l = ((ObjectNode) c.body).deepCopy();
                l.put("id", c.arg(1));
                ArrayNode slots = arr();
                // Slots are reduced to the stored form lineup() expects. Example: {position: 3,
                // player: {id: 7}} without an id becomes {id: nextId, position: 3, player_id: 7}.
                for (JsonNode s : c.body.path("players")) {
                    slots.addObject().put("id", s.has("id") ? s.get("id").asInt() : nextId++)
                            .put("position", s.path("position").asInt()).put("player_id", s.path("player").path("id").asInt());
                }
                l.set("players", slots);
                // Keeps the stored average when the new body carries none.
                if (o(t, "lineup").has("average") && !l.has("average")) l.set("average", o(t, "lineup").get("average"));
                t.set("lineup", l);
            }
            return lineup(t);
        });

        // ---- teams
        route("POST", "/api/teams", c -> {
            ObjectNode t = null;
            for (JsonNode x : o(db, "teams")) {
                if (x.path("user_id").asInt() == c.uid) t = (ObjectNode) x;
            }
            if (t == null) {
                int id = nextId++;
                t = o(db, "teams").putObject("" + id);
                t.put("id", id).put("avatar", c.user.path("avatar").asText()).put("team_theme", 0).put("city", "")
                        .put("league_id", 0).put("can_join_league", true).put("global_payroll", 0.0).put("average", 0)
                        .put("user_id", c.uid);
                t.putObject("team_stats").put("games_played", 0).put("nb_wins", 0).put("goals_scored", 0).put("nb_losses", 0);
                // A new team copies its strategies from the first team in the store, so at least
                // one team must exist; with none, next() throws and handle answers 500.
                t.set("strategies", o(db, "teams").elements().next().get("strategies").deepCopy());
            }
            // Without a name in the body, the existing name is kept, or "" for a new team.
            t.put("name", c.body.path("name").asText(t.path("name").asText()));
            c.user.put("team_id", t.get("id").asInt());
            return teamFull(t);
        });
        // Rewards of the user's team only; claimed ones are left out unless include_claimed=true.
        // Each result is a copy with team and league summaries added.
        route("GET", "/api/teams/league_rewards", c -> {
            ArrayNode out = arr();
            for (JsonNode r : misc().withArray("league_rewards")) {
                if (r.path("team_id").asInt() != c.user.path("team_id").asInt()) continue;
                if (r.path("claimed").asBoolean() && !c.q("include_claimed", "false").equals("true")) continue;
                ObjectNode o = r.deepCopy();
                o.set("team", teamSummary(team(r.path("team_id").asInt())));
                o.set("league", leagueSummary(o(db, "leagues").get(r.path("league_id").asText())));
                out.add(o);
            }
            return out;
        });
        // Credits only the first claim; a second claim of the same reward returns {} and changes
        // nothing. Each field name of league_reward.rewards is a reward type with its quantity.
        route("POST", "/api/teams/league_rewards/(\\d+)", c -> {
            ObjectNode r = find(misc().withArray("league_rewards"), c.arg(1));
            if (r == null) return null;
            if (!r.path("claimed").asBoolean()) {
                r.put("claimed", true);
                JsonNode rw = r.path("league_reward").path("rewards");
                for (Iterator<String> it = rw.fieldNames(); it.hasNext(); ) {
                    String k = it.next();
                    reward(c, k, rw.get(k).asInt());
                }
            }
            return obj();
        });
        // Same cost that the POST below charges.
        route("GET", "/api/teams/(\\d+)/energize", c -> obj().put("cost", energizeCost(c.arg(1))));
        // Charges the user, then sets energy 100 on every player of the team named in the path,
        // which need not be the user's team.
        route("POST", "/api/teams/(\\d+)/energize", c -> {
            pay(c.user, energizeCost(c.arg(1)), 0);
            for (ObjectNode p : players(p -> p.path("team_id").asInt() == c.arg(1))) p.put("energy", 100);
            return obj();
        });
        // Merges like preferences and returns the live merged strategies.
        route("POST", "/api/teams/(\\d+)/strategies", c -> {
            ObjectNode t = team(c.arg(1));
            if (t == null) return null;
            o(t, "strategies").setAll((ObjectNode) o(c.body, "strategies"));
            return t.get("strategies");
        });
        route("GET", "/api/teams/(\\d+)", c -> team(c.arg(1)) == null ? null : teamFull(team(c.arg(1))));

        // ---- players
        route("GET", "/api/players", c -> {
            int myTeam = c.user.path("team_id").asInt();
            String type = c.q("type", "");
            ArrayNode out = arr();
            for (ObjectNode p : players(p -> type.equals("free_agents") ? p.path("team_id").asInt() == 0
                    : type.equals("players_last_season") && p.path("team_id").asInt() != 0
                    && p.path("team_id").asInt() != myTeam && p.path("current_contract").path("seasons").asInt() == 1)) {
                // The limit applies to the result only; the whole store is still scanned.
                if (out.size() < Integer.parseInt(c.q("limit", "100"))) out.add(player(p));
            }
            return out;
        });
        route("GET", "/api/players/(\\d+)", c -> player(c.arg(1)));
        // Each transaction adds count to the attribute and takes it from the group's point_accum,
        // floored at 0. Example: point_accum 3, count 5 gives attribute +5 and point_accum 0.
        route("POST", "/api/players/(\\d+)/apply_training_points", c -> {
            ObjectNode p = rawPlayer(c.arg(1));
            if (p == null) return null;
            for (JsonNode tx : c.body.path("transactions")) {
                ObjectNode g = o(p, GROUPS.getOrDefault(tx.path("category").asText(), "technical_attributes"));
                int n = tx.path("count").asInt();
                g.put(tx.path("attribute").asText(), g.path(tx.path("attribute").asText()).asInt() + n);
                g.put("point_accum", Math.max(0, g.path("point_accum").asInt() - n));
            }
            return obj();
        });
        // Answers {energy: 100} after setting it; an unknown player gets 404.
        route("POST", "/api/player/energy-boost/(\\d+)", c -> {
            ObjectNode p = rawPlayer(c.arg(1));
            return p == null ? null : obj().put("energy", p.put("energy", 100).get("energy").asInt());
        });
        // Players that hold an offer from the user's team, each wrapped as {player: view}.
        route("GET", "/api/players_offers/", c -> wrapPlayers(players(p ->
                p.path("pending_offer").path("team_id").asInt() == c.user.path("team_id").asInt())));
        // Replaces any earlier offer with a new id. A missing non_compete is stored as JSON null.
        route("POST", "/api/players_offers/(\\d+)", c -> {
            ObjectNode p = rawPlayer(c.arg(1));
            if (p == null) return null;
            ObjectNode o = p.putObject("pending_offer");
            o.put("id", nextId++).put("team_id", c.user.path("team_id").asInt())
                    .put("salary", c.body.path("salary").asDouble()).put("seasons", c.body.path("seasons").asInt())
                    .set("non_compete", c.body.path("non_compete").isMissingNode() ? null : c.body.get("non_compete"));
            // Returned in player() form, where team_id becomes team {id, user_info}.
            return player(p).get("pending_offer");
        });
        // Makes the player a free agent: team 0, zeroed contract, and removed from every slot of
        // the former team's lineup.
        route("POST", "/api/players_contracts/(\\d+)", c -> {
            ObjectNode p = rawPlayer(c.arg(1));
            if (p == null) return null;
            int teamId = p.path("team_id").asInt();
            p.put("team_id", 0);
            p.putObject("current_contract").put("initial_seasons", 0).put("seasons", 0).put("salary", 0);
            ObjectNode t = team(teamId);
            if (t != null && t.has("lineup")) {
                for (Iterator<JsonNode> it = o(t, "lineup").withArray("players").elements(); it.hasNext(); ) {
                    if (it.next().path("player_id").asInt() == c.arg(1)) it.remove();
                }
            }
            return obj();
        });
        route("GET", "/api/watches_players/", c -> wrapPlayers(players(p -> watchedBy(p, c.user.path("team_id").asInt()) >= 0)));
        // action defaults to add, which adds the user's team at most once; any other action
        // removes its watch if present.
        route("POST", "/api/watches_players/(\\d+)", c -> {
            ObjectNode p = rawPlayer(c.arg(1));
            if (p == null) return null;
            int myTeam = c.user.path("team_id").asInt();
            int i = watchedBy(p, myTeam);
            if (c.q("action", "add").equals("add")) {
                if (i < 0) p.withArray("watches").addObject().put("team_id", myTeam);
            } else if (i >= 0) {
                p.withArray("watches").remove(i);
            }
            return obj();
        });
        route("GET", "/api/budget/", c -> budget(c.user.path("team_id").asInt()));
        route("GET", "/api/star_players", c -> misc().withArray("star_players"));
        // Charges cost millions and stars, creates the player, then drops the offer, so each star
        // player can be bought once.
        route("POST", "/api/star_players/(\\d+)", c -> {
            ObjectNode s = find(misc().withArray("star_players"), c.arg(1));
            if (s == null) return null;
            pay(c.user, s.path("cost").asInt(), s.path("stars").asInt());
            ObjectNode p = signStar(s, c.user.path("team_id").asInt());
            remove(misc().withArray("star_players"), c.arg(1));
            return player(p);
        });

        // ---- games and leagues
        route("GET", "/api/game_settings", c -> o(misc(), "game_settings"));
        // isNull is true only for an explicit JSON null, so only games carrying date_ended: null
        // qualify; at most 15, lowest id first.
        route("GET", "/api/games_online", c -> games(g -> g.path("date_ended").isNull() && !g.path("status").asText().equals("to_play"), false, 15));
        // Here a missing date_ended counts as ended too, since a missing node is not null. Newest
        // id first, limit default 50.
        route("GET", "/api/games/team/(\\d+)", c -> games(g -> plays(g, c.arg(1)) && !g.path("date_ended").isNull(),
                true, Integer.parseInt(c.q("limit", "50"))));
        route("GET", "/api/games/league/team/(\\d+)", c -> {
            // type=next gives the lowest-id unplayed league game of the team, or {} when there is
            // none.
            if (c.q("type", "").equals("next")) {
                ArrayNode next = games(g -> plays(g, c.arg(1)) && g.path("league_id").asInt() > 0
                        && g.path("status").asText().equals("to_play"), false, 1);
                return next.size() > 0 ? next.get(0) : obj();
            }
            return games(g -> plays(g, c.arg(1)) && g.path("league_id").asInt() > 0, false, 100);
        });
        route("GET", "/api/leagues", c -> {
            int limit = Integer.parseInt(c.q("limit", "50"));
            // Example: page 2 with limit 50 gives skip 50, so the first 50 leagues in store order
            // are passed over and the next 50 returned.
            int skip = (Integer.parseInt(c.q("page", "1")) - 1) * limit;
            ArrayNode out = arr();
            for (JsonNode l : o(db, "leagues")) {
                if (skip-- <= 0 && out.size() < limit) out.add(leagueSummary(l));
            }
            return out;
        });
        // An unknown id gives a null summary, which handle turns into 404.
        route("GET", "/api/leagues/(\\d+)", c -> leagueSummary(o(db, "leagues").get(c.m.group(1))));
        route("GET", "/api/leagues/(\\d+)/games/(\\d+)", c -> games(g -> g.path("league_id").asInt() == c.arg(1)
                && g.path("day").asInt() == c.arg(2), false, 100));
        // Each ranking entry is a copy whose team_id is replaced by a team summary.
        route("GET", "/api/leagues/(\\d+)/ranking", c -> {
            JsonNode l = o(db, "leagues").get(c.m.group(1));
            if (l == null) return null;
            ArrayNode out = arr();
            for (JsonNode r : l.path("ranking")) {
                ObjectNode o = r.deepCopy();
                o.set("team", teamSummary(team(o.remove("team_id").asInt())));
                out.add(o);
            }
            return out;
        });
        // For an unknown league, path gives a missing node whose get returns null, so the answer
        // is 404.
        route("GET", "/api/leagues/(\\d+)/leaderboard", c -> o(db, "leagues").path(c.m.group(1)).get("leaderboard"));
        // Users with a team, by stars descending; the sort is stable, so ties keep store order.
        // rank is the global position, e.g. page 2 with limit 25 gives ranks 26 to 50.
        route("GET", "/api/users/ranking/global/bystars", c -> {
            List<ObjectNode> us = new ArrayList<>();
            for (JsonNode u : o(db, "users")) {
                if (u.path("team_id").asInt() > 0) us.add((ObjectNode) u);
            }
            us.sort(Comparator.comparingInt((ObjectNode u) -> -u.path("stars").asInt()));
            int limit = Integer.parseInt(c.q("limit", "25"));
            int from = (Integer.parseInt(c.q("page", "1")) - 1) * limit;
            ArrayNode out = arr();
            for (int i = from; i < Math.min(us.size(), from + limit); i++) {
                ObjectNode u = us.get(i);
                ObjectNode t = team(u.path("team_id").asInt());
                JsonNode ts = t.path("team_stats");
                out.addObject().put("id", u.get("id").asInt()).put("team_id", t.get("id").asInt())
                        .put("team_name", t.path("name").asText()).put("first_name", u.path("first_name").asText())
                        .put("last_name", u.path("last_name").asText()).put("avatar", u.path("avatar").asText()).put("role", u.path("role").asText())
                        .put("rank", i + 1).put("stars", u.path("stars").asInt()).put("level", u.path("level").asInt())
                        .put("nb_wins", ts.path("nb_wins").asInt()).put("nb_losses", ts.path("nb_losses").asInt())
                        .put("games_played", ts.path("games_played").asInt()).put("goals_scored", ts.path("goals_scored").asInt());
            }
            return out;
        });

        // ---- wall, notifications, achievements, objectives
        route("GET", "/api/wall", c -> misc().withArray("wall"));
        // Only the notifications whose user_id is the caller.
        route("GET", "/api/user/notification", c -> filter(misc().withArray("notifications"), n -> n.path("user_id").asInt() == c.uid));
        // Removes every notification with that id, whoever owns it; an unknown id still answers
        // {}.
        route("DELETE", "/api/notification/(\\d+)", c -> {
            remove(misc().withArray("notifications"), c.arg(1));
            return obj();
        });
        route("GET", "/api/user-achievement-progress/", c -> misc().withArray("achievements"));
        // Achievement rewards sit under the progress's achievement object, objective rewards
        // directly on the progress.
        route("POST", "/api/user-achievement-progress/(\\d+)", c -> claim(c, find(misc().withArray("achievements"), c.arg(1)), "achievement"));
        route("GET", "/api/objective-progress", c -> misc().withArray("objectives"));
        route("POST", "/api/objective-progress/(\\d+)", c -> claim(c, find(misc().withArray("objectives"), c.arg(1)), null));

        // ---- items
        route("GET", "/api/items/", c -> filter(o(db, "items"), i -> i.path("team_id").asInt() == c.user.path("team_id").asInt()));
        // The first number in the path is not read; the second is the item id. Activating sets
        // date_end to now plus the item's time in seconds.
        route("POST", "/api/items/(\\d+)/(\\d+)", c -> {
            JsonNode it = o(db, "items").get(c.m.group(2));
            if (it == null) return null;
            ((ObjectNode) it).put("active", true).put("date_end", iso(it.path("time").asLong()));
            return it;
        });
        // Copies, so the stored categories keep their items.
        route("GET", "/api/item-info-category/", c -> {
            ArrayNode out = arr();
            for (JsonNode cat : misc().withArray("item_categories")) out.add(((ObjectNode) cat.deepCopy()).without("items"));
            return out;
        });
        route("GET", "/api/item-info-category/(\\d+)", c -> {
            ObjectNode cat = find(misc().withArray("item_categories"), c.arg(1));
            // with_items=true returns the stored category itself; otherwise a copy without items.
            return cat == null ? null : c.q("with_items", "false").equals("true") ? cat : cat.deepCopy().without("items");
        });
        // Looks through every category for the item info id; an id found in none gives 404.
        route("POST", "/api/item-info/buy/(\\d+)", c -> {
            for (JsonNode cat : misc().withArray("item_categories")) {
                ObjectNode ci = find((ArrayNode) cat.path("items"), c.arg(1));
                if (ci == null) continue;
                pay(c.user, ci.path("cost_millions").asInt(), ci.path("cost_stars").asInt());
                int id = nextId++;
                ObjectNode it = o(db, "items").putObject("" + id);
                it.put("id", id).put("active", false).put("value", ci.path("value").asInt()).put("time", ci.path("time").asInt())
                        .put("date_end", iso(ci.path("time").asLong()))
                        .put("team_id", c.user.path("team_id").asInt());
                // The new item keeps a copy of the category's display fields and one attribute
                // holding its subtype.
                ObjectNode ic = it.putObject("item_info").putObject("category");
                for (String k : new String[] {"name", "description", "icon", "translations"}) ic.set(k, cat.get(k));
                ic.putArray("attributes").addObject().put("type", cat.path("subtype").asText());
                return it;
            }
            return null;
        });

        // ---- training
        route("GET", "/api/training/available", c -> misc().withArray("training_available"));
        route("GET", "/api/training/byteam/inprogress", c -> filter(misc().withArray("trainings"),
                t -> t.path("team_id").asInt() == c.user.path("team_id").asInt()));
        // Starts now and ends duration seconds later; the cost is charged after the record is
        // added.
        route("POST", "/api/training/", c -> {
            JsonNode tr = c.body.path("training");
            ObjectNode t = misc().withArray("trainings").addObject();
            t.put("id", nextId++).put("player_id", c.body.path("player_id").asInt()).put("category", tr.path("category").asText())
                    .put("nb_point", tr.path("nb_point").asInt()).put("cost", tr.path("cost").asInt())
                    .put("duration", tr.path("duration").asInt()).put("start_time", iso(0))
                    .put("end_time", iso(tr.path("duration").asLong())).put("completed", 0)
                    .put("team_id", c.user.path("team_id").asInt());
            pay(c.user, tr.path("cost").asInt(), 0);
            return t;
        });
        // Finishing early charges nothing: the training is removed and its nb_point go to the
        // player's point_accum in that group.
        route("POST", "/api/training/speedup/(\\d+)", c -> {
            ObjectNode t = find(misc().withArray("trainings"), c.arg(1));
            if (t == null) return null;
            remove(misc().withArray("trainings"), c.arg(1));
            ObjectNode p = rawPlayer(t.path("player_id").asInt());
            if (p != null) {
                ObjectNode g = o(p, GROUPS.getOrDefault(t.path("category").asText(), "technical_attributes"));
                g.put("point_accum", g.path("point_accum").asInt() + t.path("nb_point").asInt());
            }
            // Pushes the team's remaining trainings, after the removal, to the caller's sockets.
            server.pushTo(c.uid, "training:update", filter(misc().withArray("trainings"),
                    x -> x.path("team_id").asInt() == c.user.path("team_id").asInt()));
            return obj();
        });

        // ---- misc
        route("GET", "/api/team-names", c -> obj().put("team_name", misc().path("team_name_suggestion").asText()));
        route("GET", "/api/news", c -> misc().withArray("news"));
        // Case-insensitive substring test, so valid and blacklisted are always opposites. Example:
        // "BadName" with entry "bad" is blacklisted.
        route("GET", "/api/blacklist_word", c -> {
            String w = c.q("word", "");
            boolean bad = false;
            for (JsonNode b : misc().path("blacklist")) bad |= w.toLowerCase().contains(b.asText().toLowerCase());
            return obj().put("word", w).put("valid", !bad).put("blacklisted", bad);
        });
        // request marks the caller req_to_other and the other user req_from_other; accept makes
        // both friend; any other action ends the friendship. An unknown other user gets 404.
        route("POST", "/api/friendships/(\\d+)", c -> {
            String action = c.body.path("action").asText();
            int other = c.arg(1);
            if (user(other) == null) return null;
            if (action.equals("request")) friendship(c.uid, other, "req_to_other", "req_from_other");
            else if (action.equals("accept")) friendship(c.uid, other, "friend", "friend");
            else friendship(c.uid, other, null, null);
            return obj();
        });
        route("DELETE", "/api/friendships/(\\d+)", c -> {
            friendship(c.uid, c.arg(1), null, null);
            return obj();
        });
        route("POST", "/api/invitations/facebook", c -> obj());
        // With a token it reports the purchase claimed; without one it starts a purchase with a
        // fresh developer_payload. Balances never change here.
        route("POST", "/api/pay", c -> {
            if (c.body.has("token")) return obj().put("status", "CLAIMED").put("sku", c.body.path("sku").asText());
            ObjectNode o = obj();
            o.putObject("data").put("sku", c.body.path("sku").asText());
            return o.put("developer_payload", "dp-" + (nextId++));
        });
    }

    // ---------------------------------------------------------------- store views

    private ObjectNode misc() { return o(db, "misc"); }

    /**
     * Live stored nodes, keyed by the id as a decimal string; null when absent.
     */
    private ObjectNode user(int id) { return (ObjectNode) o(db, "users").get("" + id); }

    private ObjectNode team(int id) { return (ObjectNode) o(db, "teams").get("" + id); }

    private ObjectNode rawPlayer(int id) { return (ObjectNode) o(db, "players").get("" + id); }

    /**
     * A copy without the fields that only the server and friends events use, with the team
     * expanded or {} when there is none.
     */
    private ObjectNode me(int uid) {
        ObjectNode u = user(uid).deepCopy();
        u.remove(java.util.Arrays.asList("preferences", "friends", "connected", "status"));
        ObjectNode t = team(u.path("team_id").asInt());
        u.set("team", t == null ? obj() : teamFull(t));
        return u;
    }

    /**
     * A stored user lacking one of these keys gets a JSON null there; team_name is "" without a
     * team.
     */
    private ObjectNode userInfo(int uid) {
        ObjectNode u = user(uid);
        ObjectNode o = obj();
        for (String k : new String[] {"id", "first_name", "last_name", "avatar", "stars", "level", "level_progress", "role"}) {
            o.set(k, u.get(k));
        }
        ObjectNode t = team(u.path("team_id").asInt());
        return o.put("team_name", t == null ? "" : t.path("name").asText());
    }

    /**
     * A null team gives {}; otherwise a copy without owner id, stats, strategies and lineup, plus
     * the owner's userInfo.
     */
    private ObjectNode teamSummary(ObjectNode t) {
        if (t == null) return obj();
        ObjectNode o = t.deepCopy();
        o.remove(java.util.Arrays.asList("user_id", "team_stats", "strategies", "lineup"));
        return o.set("user_info", userInfo(t.path("user_id").asInt()));
    }

    /**
     * Adds back stats and strategies, and the team's players as bare player views.
     */
    private ObjectNode teamFull(ObjectNode t) {
        ObjectNode o = teamSummary(t);
        o.set("team_stats", t.get("team_stats"));
        o.set("strategies", t.get("strategies"));
        o.set("players", wrap(players(p -> p.path("team_id").asInt() == t.path("id").asInt()), null));
        return o;
    }

    /**
     * Copy of the stored lineup in which each slot's player_id becomes a full player view.
     */
    private ObjectNode lineup(ObjectNode t) {
        ObjectNode l = o(t, "lineup").deepCopy();
        for (JsonNode s : l.withArray("players")) {
            ((ObjectNode) s).set("player", player(((ObjectNode) s).remove("player_id").asInt()));
        }
        return l;
    }

    /**
     * Null passes through, which lets routes answer 404 for unknown leagues.
     */
    private ObjectNode leagueSummary(JsonNode l) {
        return l == null ? null : ((ObjectNode) l.deepCopy()).without(java.util.Arrays.asList("ranking", "leaderboard"));
    }

    /**
     * Live stored nodes in store order; callers that answer with them should pass them through
     * player().
     */
    private List<ObjectNode> players(Predicate<JsonNode> keep) {
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode p : o(db, "players")) {
            if (keep.test(p)) out.add((ObjectNode) p);
        }
        return out;
    }

    private ObjectNode player(int id) { return rawPlayer(id) == null ? null : player(rawPlayer(id)); }

    /**
     * A copy with the team's name, the items whose player_id is this player, and an offer's
     * team_id replaced by team {id, user_info}. An empty pending_offer, as signStar stores, is
     * left as it is.
     */
    private ObjectNode player(ObjectNode raw) {
        ObjectNode p = raw.deepCopy();
        ObjectNode t = team(p.path("team_id").asInt());
        if (t != null) p.put("team_name", t.path("name").asText());
        p.set("items", filter(o(db, "items"), i -> i.path("player_id").asInt() == raw.path("id").asInt()));
        JsonNode po = raw.path("pending_offer");
        if (po.has("team_id")) {
            ObjectNode o = po.deepCopy();
            ObjectNode ot = team(o.remove("team_id").asInt());
            ObjectNode ui = userInfo(ot.path("user_id").asInt());
            o.putObject("team").put("id", ot.path("id").asInt()).set("user_info", ui);
            p.set("pending_offer", o);
        }
        return p;
    }

    /**
     * With key null each element is a bare view; otherwise each is {key: view}.
     */
    private ArrayNode wrap(List<ObjectNode> players, String key) {
        ArrayNode out = arr();
        for (ObjectNode p : players) {
            if (key == null) out.add(player(p));
            else out.addObject().set(key, player(p));
        }
        return out;
    }

    private ArrayNode wrapPlayers(List<ObjectNode> players) { return wrap(players, "player"); }

    /**
     * Index in watches of the team's entry, or -1, which callers use both as a test and for
     * removal.
     */
    private int watchedBy(JsonNode p, int teamId) {
        for (int i = 0; i < p.path("watches").size(); i++) {
            if (p.path("watches").get(i).path("team_id").asInt() == teamId) return i;
        }
        return -1;
    }

    /**
     * year_0 to year_5 totals start at 0. Each team player with initial_seasons above 0 adds its
     * salary to the first min(6, seasons) years. Example: salary 2.5 with 2 seasons adds 2.5 to
     * year_0 and year_1. Released players, whose contract is zeroed, are left out.
     */
    private ObjectNode budget(int teamId) {
        ObjectNode b = obj();
        ObjectNode totals = b.putObject("totals");
        for (int y = 0; y <= 5; y++) totals.put("year_" + y, 0.0);
        ArrayNode contracts = b.putArray("contracts");
        for (ObjectNode p : players(p -> p.path("team_id").asInt() == teamId
                && p.path("current_contract").path("initial_seasons").asInt() > 0)) {
            JsonNode cc = p.path("current_contract");
            ObjectNode salary = obj();
            for (int y = 0; y < Math.min(6, cc.path("seasons").asInt()); y++) {
                salary.put("year_" + y, cc.path("salary").asDouble());
                totals.put("year_" + y, totals.get("year_" + y).asDouble() + cc.path("salary").asDouble());
            }
            contracts.addObject().set("player", player(p));
            ((ObjectNode) contracts.get(contracts.size() - 1)).set("salary", salary);
        }
        return b;
    }

    /**
     * A flat energize_cost once any team player is below 100 energy; 0 when none is or the team
     * has no players.
     */
    private int energizeCost(int teamId) {
        return players(p -> p.path("team_id").asInt() == teamId && p.path("energy").asInt() < 100).isEmpty()
                ? 0 : misc().path("energize_cost").asInt();
    }

    /** A star player bought: a new player of the team, built from the star player's fields. */
    private ObjectNode signStar(ObjectNode s, int teamId) {
        ObjectNode p = o(db, "players").elements().next().deepCopy();
        int id = nextId++;
        int jersey = 0;
        for (ObjectNode x : players(x -> x.path("team_id").asInt() == teamId)) jersey = Math.max(jersey, x.path("jersey_number").asInt());
        p.put("id", id).put("jersey_number", jersey + 1).put("first_name", "").put("last_name", s.path("title").asText())
                .put("team_id", teamId).put("star_capability", s.path("capability").asInt())
                .put("star_player_title", s.path("title").asText()).put("star_player_description", s.path("description").asText())
                .put("energy", s.path("energy").asInt(100)).put("league_day", 0);
        for (String k : new String[] {"avatar", "country_name", "age", "average", "positions"}) p.set(k, s.get(k));
        p.putObject("star_definition").put("value", s.path("value").asInt()).put("stars", s.path("stars").asInt());
        String[][] groups = {{"gk_technical_attributes", "kicking", "handling", "diving", "movement"},
                {"technical_attributes", "dribbling", "shooting", "passing", "tackling"},
                {"mental_attributes", "determination", "positioning", "composure", "vision"},
                {"physical_attributes", "agility", "speed", "power", "stamina"}};
        for (String[] g : groups) {
            ObjectNode o = p.putObject(g[0]);
            for (int i = 1; i < g.length; i++) o.put(g[i], s.path(g[i]).asInt());
            o.put("point_accum", 0);
        }
        for (String k : new String[] {"stats", "league_stats", "global_stats"}) {
            // Zeroes every field of the template's stat objects while keeping their keys.
            for (Iterator<Map.Entry<String, JsonNode>> it = o(p, k).fields(); it.hasNext(); ) it.next().setValue(M.valueToTree(0));
        }
        p.putArray("watches");
        p.putObject("pending_offer");
        p.putArray("applicable_cards");
        // Every bought star gets 3 seasons at the offer's salary, so budget counts it.
        p.putObject("current_contract").put("initial_seasons", 3).put("seasons", 3).put("salary", s.path("salary").asDouble());
        o(db, "players").set("" + id, p);
        return p;
    }

    private boolean plays(JsonNode g, int teamId) {
        return g.path("home_team_id").asInt() == teamId || g.path("away_team_id").asInt() == teamId;
    }

    /**
     * Filters stored games, sorts by id ascending or descending, keeps the first limit, and
     * decorates copies with home_team and away_team {id, name, user_info}.
     */
    private ArrayNode games(Predicate<JsonNode> keep, boolean newestFirst, int limit) {
        List<JsonNode> gs = new ArrayList<>();
        for (JsonNode g : db.withArray("games")) {
            if (keep.test(g)) gs.add(g);
        }
        gs.sort(Comparator.comparingInt((JsonNode g) -> newestFirst ? -g.path("id").asInt() : g.path("id").asInt()));
        ArrayNode out = arr();
        for (JsonNode g : gs.subList(0, Math.min(limit, gs.size()))) {
            ObjectNode o = g.deepCopy();
            for (String side : new String[] {"home", "away"}) {
                ObjectNode t = team(g.path(side + "_team_id").asInt());
                o.putObject(side + "_team").put("id", t.path("id").asInt()).put("name", t.path("name").asText())
                        .set("user_info", userInfo(t.path("user_id").asInt()));
            }
            out.add(o);
        }
        return out;
    }

    /**
     * The result holds the live elements, not copies.
     */
    private ArrayNode filter(JsonNode list, Predicate<JsonNode> keep) {
        ArrayNode out = arr();
        for (JsonNode x : list) {
            if (keep.test(x)) out.add(x);
        }
        return out;
    }

    /**
     * First element with that id, cast to an object node; null when none.
     */
    private static ObjectNode find(ArrayNode list, int id) {
        for (JsonNode x : list) {
            if (x.path("id").asInt() == id) return (ObjectNode) x;
        }
        return null;
    }

    /**
     * Removes every element with that id, not only the first.
     */
    private static void remove(ArrayNode list, int id) {
        for (Iterator<JsonNode> it = list.elements(); it.hasNext(); ) {
            if (it.next().path("id").asInt() == id) it.remove();
        }
    }

    // ---------------------------------------------------------------- state changes

    private Resp login(int uid, ObjectNode body) throws Exception {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, uid);
        Resp r = json(200, body);
        r.headers.put("Set-Cookie", "kolsid=" + sid + "; Path=/");
        return r;
    }

    /** Takes millions and stars off a user (not below 0) and tells its sockets. */
    private void pay(ObjectNode u, int millions, int stars) {
        if (millions != 0) {
            u.put("millions", Math.max(0, u.path("millions").asInt() - millions));
            pushUser(u.path("id").asInt(), "millions");
        }
        if (stars != 0) {
            u.put("stars", Math.max(0, u.path("stars").asInt() - stars));
            pushUser(u.path("id").asInt(), "stars");
        }
    }

    /**
     * "games" credits games_count; only games_count, millions and stars are credited, and any
     * other type is ignored.
     */
    private void reward(Ctx c, String type, int quantity) {
        String field = type.equals("games") ? "games_count" : type;
        if (!field.equals("games_count") && !field.equals("millions") && !field.equals("stars")) return;
        c.user.put(field, c.user.path(field).asInt() + quantity);
        pushUser(c.uid, field);
    }

    /**
     * A null progress gives 404; rewards are credited only on the first claim.
     */
    private Object claim(Ctx c, ObjectNode progress, String inner) {
        if (progress == null) return null;
        if (!progress.path("claimed").asBoolean()) {
            progress.put("claimed", true);
            for (JsonNode r : (inner == null ? progress : progress.path(inner)).path("rewards")) {
                reward(c, r.path("type").asText(), r.path("quantity").asInt());
            }
        }
        return obj();
    }

    /**
     * Sends the field's value after the change, e.g. {type: millions, metadata: {quantity: 120}}.
     */
    private void pushUser(int uid, String field) {
        ObjectNode o = obj().put("type", field);
        o.putObject("metadata").put("quantity", user(uid).path(field).asInt());
        server.pushTo(uid, "user:update", o);
    }

    /** Sets the friendship both ways (null types = none) and tells both users' sockets. */
    private void friendship(int a, int b, String typeA, String typeB) {
        if (typeA == null) {
            o(user(a), "friends").remove("" + b);
            o(user(b), "friends").remove("" + a);
        } else {
            o(user(a), "friends").put("" + b, typeA);
            o(user(b), "friends").put("" + a, typeB);
        }
        server.pushTo(a, "friends:status-change", friend(b, typeA == null ? "none" : typeA));
        server.pushTo(b, "friends:status-change", friend(a, typeB == null ? "none" : typeB));
    }

    /** The friend object of friends:status-change. */
    private ObjectNode friend(int uid, String type) {
        ObjectNode f = userInfo(uid);
        ObjectNode u = user(uid);
        f.put("team_id", u.path("team_id").asInt()).put("connected", u.path("connected").asBoolean())
                .put("status", u.path("status").asText("")).put("friendship_type", type);
        return f;
    }

    // ---------------------------------------------------------------- socket.io /private

    void listen(SocketIONamespace ns) {
        // The session comes from the handshake Cookie header; a client without a known user is
        // disconnected and never gets a uid.
        ns.addConnectListener(cl -> {
            synchronized (this) {
                Integer uid = userOfCookie(cl.getHandshakeData().getHttpHeaders().get("Cookie"));
                if (uid == null || user(uid) == null) {
                    cl.disconnect();
                    return;
                }
                // Stored on the client so later events and the disconnect know the user.
                cl.set("uid", uid);
                server.record("SOCKET connect", "{\"user_id\":" + uid + "}");
                user(uid).put("connected", true);
                tellFriends(uid);
            }
            // One friends:status-change per friend. Sent a little later: netty-socketio acknowledges the namespace
            // connect only after this listener, and socket.io-client 1.0.0 garbles events buffered before that.
            timer.schedule(() -> {
                synchronized (this) {
                    Integer uid = cl.get("uid");
                    for (Iterator<Map.Entry<String, JsonNode>> it = o(user(uid), "friends").fields(); it.hasNext(); ) {
                        Map.Entry<String, JsonNode> e = it.next();
                        cl.sendEvent("friends:status-change", friend(Integer.parseInt(e.getKey()), e.getValue().asText()));
                    }
                }
            }, 200, TimeUnit.MILLISECONDS);
        });
        // Marks the user offline only when no other client of the same user remains, so a second
        // device keeps it online; clients without a uid are ignored.
        ns.addDisconnectListener(cl -> {
            synchronized (this) {
                Integer uid = cl.get("uid");
                if (uid == null) return;
                server.record("SOCKET disconnect", "{\"user_id\":" + uid + "}");
                boolean other = false;
                for (SocketIOClient x : ns.getAllClients()) other |= x != cl && uid.equals(x.get("uid"));
                if (!other) {
                    user(uid).put("connected", false);
                    tellFriends(uid);
                }
            }
        });
        // Any text is stored as the status and sent to friends.
        on(ns, "status-change", (cl, uid, data, ack) -> {
            user(uid).put("status", data.asText());
            tellFriends(uid);
        });
        // Echoes the tag, or "ok" when none is given.
        on(ns, "lobby:test_connectivity", (cl, uid, data, ack) -> GameServer.ack(ack, data.path("tag").asText("ok")));
        on(ns, "lobby:test_game_scene_access", (cl, uid, data, ack) -> GameServer.ack(ack, obj()
                .put("can_enter", o(db, "settings").path("can_enter").asBoolean(true))
                .put("reason", o(db, "settings").path("reason").asText(""))));
        on(ns, "lobby:force_game_bot", (cl, uid, data, ack) -> GameServer.ack(ack, obj()));
        // The caller comes first, then each listed existing user once. The room object goes to
        // every member's sockets, the caller's included, and back in the ack.
        on(ns, "chat:create_room", (cl, uid, data, ack) -> {
            List<Integer> members = new ArrayList<>();
            members.add(uid);
            for (JsonNode id : data.path("user_ids")) {
                if (!members.contains(id.asInt()) && user(id.asInt()) != null) members.add(id.asInt());
            }
            String roomId = "room-" + (nextId++);
            rooms.put(roomId, members);
            ObjectNode room = obj().put("room_id", roomId);
            for (int m : members) room.withArray("participants").add(friend(m, "friend").without("connected"));
            room.putArray("messages");
            for (int m : members) server.pushTo(m, "chat:room_created", room);
            GameServer.ack(ack, room);
        });
        // A room id unknown here sends the message to every client of the namespace instead of to
        // members.
        on(ns, "chat:message", (cl, uid, data, ack) -> {
            ObjectNode msg = obj().put("room_id", data.path("room_id").asText()).put("from_user_id", uid)
                    .put("message", data.path("message").asText());
            List<Integer> members = rooms.get(data.path("room_id").asText());
            if (members == null) ns.getBroadcastOperations().sendEvent("chat:message", msg);
            else for (int m : members) server.pushTo(m, "chat:message", msg);
            GameServer.ack(ack, msg);
        });
    }

    interface SocketEvent { void on(SocketIOClient cl, int uid, JsonNode data, AckRequest ack) throws Exception; }

    /**
     * Records each event, turns null data into {}, and drops events from clients without a uid.
     * Handlers run under the same lock as HTTP requests.
     */
    private void on(SocketIONamespace ns, String event, SocketEvent h) {
        ns.addEventListener(event, JsonNode.class, (cl, data, ack) -> {
            synchronized (this) {
                server.record("SOCKET " + event, data == null ? "" : M.writeValueAsString(data));
                Integer uid = cl.get("uid");
                if (uid != null) h.on(cl, uid, data == null ? obj() : data, ack);
            }
        });
    }

    /** friends:status-change {id, connected, status} to the connected friends of uid. */
    private void tellFriends(int uid) {
        ObjectNode u = user(uid);
        ObjectNode o = obj().put("id", uid).put("connected", u.path("connected").asBoolean()).put("status", u.path("status").asText(""));
        for (Iterator<String> it = o(u, "friends").fieldNames(); it.hasNext(); ) {
            server.pushTo(Integer.parseInt(it.next()), "friends:status-change", o);
        }
    }

    // ---------------------------------------------------------------- answers

    /** The object child k of n, created when missing. */
    static ObjectNode o(JsonNode n, String k) {
        JsonNode c = n.get(k);
        if (c instanceof ObjectNode) return (ObjectNode) c;
        return n instanceof ObjectNode ? ((ObjectNode) n).putObject(k) : obj();
    }

    /** ISO-8601 time, in UTC with milliseconds, seconds from now. */
    static String iso(long seconds) {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).plusSeconds(seconds).toString();
    }

    /**
     * Serialized with the shared mapper M; the type is always JSON.
     */
    static Resp json(int status, JsonNode body) throws Exception {
        return new Resp(status, JSON, M.writeValueAsBytes(body));
    }

    /**
     * Always status 200, UTF-8 HTML.
     */
    static Resp html(String page) {
        return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
