/*
 * Keeps the app's client-side model of the game server. One KolData instance builds every request
 * URL from a single server domain, owns a graph of DataMgr nodes that fetch JSON through
 * HttpRequestHelper, and offers calls that post actions and then invalidate the nodes those
 * actions affect. Raw data nodes (me, team, live matches, trainings) feed derived nodes through
 * parent-to-child assignments, so a fresh /api/me response flows into MeNode, TeamNode,
 * PlayersDataNode, PlayersNode and StrategiesNode. create must run before get, and startIt adds
 * the listener that retargets the team, live and training URLs once a team id is known. Nodes
 * handed out by the alloc and get methods belong to their callers and are not part of the
 * registered set.
 */
package ca.rennevan.kickofflegends.models;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ca.rennevan.kickofflegends.KolApplication;
import ca.rennevan.kickofflegends.extensions.LocaleHelper;
import ca.rennevan.kickofflegends.extensions.SharedPrefHelper;
import ca.rennevan.kickofflegends.tools.ChatMgr;
import ca.rennevan.kickofflegends.tools.DataMgr;
import ca.rennevan.kickofflegends.tools.HttpRequestHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the shared node graph. The constructor builds parents before the children that
 * take them as constructor arguments, so the field order there matters.
 */
public class KolData {
    public final TeamNode teamNode;
    public final MeNode me;
    public final TeamLineupNode teamLineupNode;
    public final PlayersDataNode playersDataNode;
    public final PlayersNode playersNode;
    public final FriendshipsNode myFriendships;
    public final NotificationsNode myNotifications;
    public final TrainingInProgressNode trainingsInProgress;
    public final WatchesNode watchesNode;
    public final OffersNode offersNode;
    public final StrategiesNode strategiesNode;
    public final LiveMatchesNode liveMatchesNode;
    public final WallNode wallNode;
    public final StrategiesConfigNode strategiesConfigNode;

    public final LeagueRewardsNode leagueRewardsNode;
    public final AchievementsNode achievementsNode;
    public final DailyObjectiveNode dailyObjectiveNode;
    public Boolean                  isActive;
    /**
     * Becomes true in startIt and is never set back to false in this class; isStarted exposes it.
     */
    public boolean                  started;
    public  HttpRequestHelper requestHelper;
    /**
     * Registry of the nodes built in the constructor, walked by reinitAllNodes and destroy. Nodes
     * returned by the alloc and get methods are never added, so neither walk touches them.
     */
    private HashSet<DataMgr.NodeInterface>  allNodes;
    public final MeDataNode meDataNode;
    public final SimpleJSONObjectNode teamDataNode;
    public final SimpleJSONArrayNode liveMatchesDataNode;
    public final SimpleJSONArrayNode wallDataNode;
    public final SimpleJSONArrayNode availableTrainingsNode;
    /**
     * Server base read by every URL builder. It starts null and is filled from preferences in
     * create or by setGameDomain. While it is still null, getGameDomain substitutes the built-in
     * default.
     */
    private static String gameDomain;

    public final ChatMgr chatMgr;

    /**
     * Replaced wholesale by create and recreate; get simply returns the current value.
     */
    private static KolData instance;

    /**
     * Returns null until create has run. After recreate it returns the new object, so a caller
     * holding an older reference keeps one whose registered nodes have had their listeners
     * released.
     */
    public static KolData get() {
        return instance;
    }

    /**
     * The saved SERVER_ADDRESS is read before anything is built, with the current static value as
     * the default. This order matters because every node stores its URL string at construction,
     * and the HttpRequestHelper is handed the same resolved domain.
     */
    public static void create(Context context, HttpRequestHelper.ErrorHandler errHandler) throws Exception {
        gameDomain = new SharedPrefHelper(context).getString("SERVER_ADDRESS", gameDomain);
        instance = new KolData(new HttpRequestHelper(context, getGameDomain(), errHandler));
    }

    /**
     * Needs an existing instance, since it dereferences instance first. It keeps the old
     * HttpRequestHelper, releases listeners on the old registered nodes, then builds a fresh
     * graph. The new nodes' URLs come from the current gameDomain, so a domain changed through
     * setGameDomain reaches them here.
     */
    public static void recreate() throws Exception {
        HttpRequestHelper requestHelper = instance.requestHelper;
        instance.destroy();
        instance = new KolData(requestHelper);
    }

    private KolData(HttpRequestHelper requestHelper) throws Exception {
        // Publishes this object before any node exists. Anything reached during node construction
        // that calls get() therefore sees the new instance, not the old one or null.
        instance = this;
        this.requestHelper = requestHelper;
        isActive = false;
        started = false;
        allNodes = new HashSet<>();


        /* Data nodes */
        meDataNode = new MeDataNode(); allNodes.add(meDataNode);
        // Starts without a URL because the team id is unknown until /api/me answers; the listener
        // added in startIt supplies it later.
        teamDataNode = new SimpleJSONObjectNode(null); allNodes.add(teamDataNode);
        liveMatchesDataNode = new SimpleJSONArrayNode( getApiLive()); allNodes.add(liveMatchesDataNode);
        wallDataNode = new SimpleJSONArrayNode(getApiWall()); allNodes.add(wallDataNode);
        availableTrainingsNode = new SimpleJSONArrayNode(getAvailableTrainingsApi()); allNodes.add(availableTrainingsNode);

        leagueRewardsNode = new LeagueRewardsNode(); allNodes.add(leagueRewardsNode);
        achievementsNode = new AchievementsNode(); allNodes.add(achievementsNode);
        dailyObjectiveNode = new DailyObjectiveNode(); allNodes.add(dailyObjectiveNode);
        // MeNode derives from meDataNode, so meDataNode has to exist first. The same rule orders
        // teamNode before playersDataNode, and playersDataNode before playersNode.
        me = new MeNode(meDataNode); allNodes.add(me);
        myFriendships = new FriendshipsNode(); allNodes.add(myFriendships);
        myNotifications = new NotificationsNode(); allNodes.add(myNotifications);
        trainingsInProgress = new TrainingInProgressNode(); allNodes.add(trainingsInProgress);
        // teamNode has two parents: the direct team fetch, and the team object embedded in the me
        // response.
        teamNode = new TeamNode(teamDataNode, meDataNode); allNodes.add(teamNode);
        teamLineupNode = new TeamLineupNode(); allNodes.add(teamLineupNode);
        playersDataNode = new PlayersDataNode(teamNode); allNodes.add(playersDataNode);
        // Joins the roster from playersDataNode with the shared trainingsInProgress entries, so
        // both must already be built.
        playersNode = new PlayersNode(playersDataNode, trainingsInProgress); allNodes.add(playersNode);
        watchesNode = new WatchesNode(); allNodes.add(watchesNode);
        offersNode = new OffersNode();  allNodes.add(offersNode);
        strategiesNode = new StrategiesNode(teamNode);  allNodes.add(strategiesNode);
        liveMatchesNode = new LiveMatchesNode(liveMatchesDataNode); allNodes.add(liveMatchesNode);
        wallNode = new WallNode(); allNodes.add(wallNode);
        // The game-settings data node created here is reachable only as strategiesConfigNode's
        // parent.
        strategiesConfigNode = new StrategiesConfigNode(new SimpleJSONObjectNode(getApiStrategieConfigUrl()));  allNodes.add(strategiesConfigNode);

        chatMgr = new ChatMgr();
    }

    /**
     * Only releases listeners; the node objects and the data they hold are left as they are.
     */
    private void destroy() {
        if ( allNodes != null ) {
            for ( DataMgr.NodeInterface ni: allNodes ) {
                ni.releaseAllListeners();
            }
        }
    }

    public HttpRequestHelper.ListenerHandler addRequestInProgressNotificationListener(HttpRequestHelper.RequestInProgressNotificationListener rrpl)
    {
        return requestHelper.addRequestInProgressNotificationListener(rrpl);
    }

    /**
     * Calls reinit on each registered node. What reinit resets is decided by DataMgr.Node, and
     * nodes from the alloc methods are untouched.
     */
    public void reinitAllNodes() {
        for ( DataMgr.NodeInterface ni: allNodes ) {
            ni.reinit();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Adds a listener on me that runs on each Me change. Each call adds one more listener;
     * isStarted lets callers check whether this has already run.
     */
    public void startIt() {
        started = true;
        me.addListener(new DataMgr.OnChanged<Me>() {
            @Override
            public void onDataChanged(Me me) {
                // getMyTeamId gives -1 when the me JSON is null and 0 when team_id is missing, so
                // both cases skip the URL updates below.
                int teamid = me.getMyTeamId();
                if ( teamid > 0 ) {
                    // Analytics ids are pushed on every me change that carries a team, not only
                    // the first one.
                    initAnalytics(me);

                    // Silent, so only the URL is stored. Team data keeps arriving from the team
                    // object inside the me response until teamDataNode is invalidated or set
                    // elsewhere, as teamCreateResponse does.
                    teamDataNode.setUrl(getApiTeam(teamid), true);
                    // These two URLs do not depend on the team id. setUrl invalidates only when
                    // the string differs, so after construction they refetch only if the domain
                    // has changed since.
                    liveMatchesDataNode.setUrl(getApiLive());
                    availableTrainingsNode.setUrl(getAvailableTrainingsApi());
                    // trainingsInProgress was built with a null URL, so the first pass here
                    // changes it and starts its first fetch; later passes with the same domain are
                    // no-ops.
                    trainingsInProgress.setUrl(getApiInProgress());
                }
                
                // Runs on every Me change, even before a team exists; getMyLocale falls back to en
                // when locale is absent.
                String newLangUser = me.getMyLocale();
                LocaleHelper.reInitLang(KolApplication.getInstance().getBaseContext(), newLangUser);
            }
        });
    }

    /**
     * getMyUserId returns 0 when id is missing, and getMyLeagueId returns 0 when the team object
     * or league_id is missing; those zeros are passed on as they are.
     */
    private void initAnalytics(Me me) {
        int userId = me.getMyUserId();
        int leagueId = me.getMyLeagueId();

        KolApplication.getInstance().setAnalyticsVars(userId, leagueId);

    }

    /* Request to start the payment process */
    public void startPurchase(String id, Response.Listener<JSONObject> lsnr)
    {
        // Posts only option and sku. The same pay endpoint also receives the longer payload built
        // for completePurchase and claimPurchase.
        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiPay(),
                makePaymentPayload(id), lsnr);
    }

    /* Request to complete the payment process */
    public void completePurchase(String receipt, String id, String developerPayload, Response.Listener<JSONObject> lsnr)
    {
        // Adds the receipt token and developerPayload to option and sku, then posts to the same
        // pay URL as startPurchase.
        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiPay(),
                makePaymentPayload(receipt, id, developerPayload), lsnr);
    }

    public void claimPurchase(String receipt, String id, String developerPayload, Response.Listener<JSONObject> lsnr)
    {
        // Builds exactly the same request as completePurchase: same method, URL and payload.
        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiPay(),
                makePaymentPayload(receipt, id, developerPayload), lsnr);
    }

    /**
     * Every builder reads getGameDomain at call time, so only URL strings already stored in nodes
     * can lag behind a domain change.
     */
    private String getApiPay() { return getGameDomain() + "/api/pay"; }
    private String getApiReplenish() { return getGameDomain() + "/api/me/replenish";}
    private String getApiFriends() {
        return getGameDomain() + "/api/friendships";
    }

    public String getApiMeUrl() { return getGameDomain() + "/api/me"; }
    private String getApiTeam(int teamid) {
        return getGameDomain() + "/api/teams/" + teamid;
    }
    private String getApiNextLeagueMatch(int teamid) { return getGameDomain() + "/api/games/league/team/" + teamid + "?type=next"; }
    public String getApiUserPreferenceUrl( ) { return getGameDomain() + "/api/me/preferences"; }
    private String getApiInProgress() { return getGameDomain() + "/api/training/byteam/inprogress"; }
    /**
     * Example: teamId 12 with cnt 5 gives
     * <domain>/api/games/team/12?limit=5&orderBy=id&sorted=desc, which orders results by id,
     * descending.
     */
    private String getApiPreviousMatchByTeamUrl(int teamId, int cnt) { return String.format("%s/api/games/team/%d?limit=%d&orderBy=id&sorted=desc", getGameDomain(), teamId, cnt); }

    private String getApiPlayer(int playerId) { return getGameDomain() + "/api/players/" + playerId; }
    private String getApiLive() { return getGameDomain() + "/api/games_online"; }
    /**
     * Page size is fixed at 25, with sorted=asc and include_cur=no; only the page number varies,
     * for example page 3 ends in &page=3.
     */
    private String getApiRanking(int page) { return getGameDomain() + "/api/users/ranking/global/bystars?limit=25&page=" + String.format("%d", page)+ "&sorted=asc&include_cur=no";  }

    private String getApiDeleteNotification(int notification_id) { return getGameDomain() + "/api/notification/" + notification_id; }
    private String getApiLeagueList(int page, int cnt) { return getGameDomain() + String.format("/api/leagues?page=%d&limit=%d", page, cnt); }
    private String getApiLeagueDay(int leagueId, int day) { return getGameDomain() + String.format("/api/leagues/%d/games/%d", leagueId, day); }
    private String getApiLeagueMatchByTeamUrl(int teamId) { return String.format("%s/api/games/league/team/%d?type=today", getGameDomain(), teamId);}
    private String getApiLeagueLeaderboard(int leagueId) { return getGameDomain() + String.format("/api/leagues/%d/leaderboard?limit=1", leagueId); }
    private String getApiLeagueRanking(int leagueId) { return getGameDomain() + String.format("/api/leagues/%d/ranking", leagueId); }

    private String getApiAchievements() { return getGameDomain() + String.format("/api/user-achievement-progress/"); }
    private String getApiLeagueRewards() { return getGameDomain() + String.format("/api/teams/league_rewards?include_claimed=true"); }
 
    private String getApiLeague(int leagueId) { return getGameDomain() + String.format("/api/leagues/%d", leagueId); }
    private String getApiTeamLineup() { return getGameDomain() + "/api/me/lineups"; }
    private String getApiAutoLineup(int lineupId) { return getGameDomain() + "/api/lineup/" + lineupId + "?auto=1";  }
    private String getApiStrategieConfigUrl() { return getGameDomain() + "/api/game_settings"; }

    private String getApiObjectiveProgressUrl() { return getGameDomain() + "/api/objective-progress"; }

    private String getApiStarPlayerList() { return getGameDomain() + "/api/star_players"; }

    private String getApiNotifications() { return getGameDomain() + "/api/user/notification"; }

    private String getApiFreeAgentsList(String extraParam, Integer limit, String order, Boolean sorted) { return getApiPlayer("free_agents", extraParam, limit, order, sorted); }
    private String getApiPlayerLastSeasonList(String extraParam, Integer limit, String order, Boolean sorted) { return getApiPlayer("players_last_season", extraParam, 100, order, sorted); }
    /**
     * Appends optional parts in a fixed order: extra parameter, limit, order, then direction.
     * Example: type free_agents, extraParam position=GK, limit 20, order value, sorted false gives
     * <domain>/api/players?type=free_agents&position=GK&limit=20&order=value&sorted=desc.
     */
    private String getApiPlayer(String type, String extraParam, Integer limit, String order, Boolean sorted) {
        String url;
        url = String.format("%s/api/players?type=%s", getGameDomain(), type);

        // extraParam is pasted verbatim after an ampersand, so it must already be an encoded
        // key=value string. Null and empty both add nothing.
        if ( extraParam != null && !extraParam.isEmpty() ) {
            url += "&";
            url += extraParam;
        }

        if ( limit != null ) url += String.format("&limit=%d", limit);
        // sorted is read only when order is given: true adds sorted=asc, false adds sorted=desc,
        // and null adds nothing.
        if ( order != null ) {
            url += String.format("&order=%s", order);
            if ( sorted != null ) {
                if (sorted)
                    url += "&sorted=asc";
                else
                    url += "&sorted=desc";
            }
        }

        return url;
    }

    public String getApiCreateTeam( ) { return getGameDomain() + "/api/teams"; }
    public String getApiBlacklistWordValidation(String word) {
        // Uri.Builder percent-encodes the word, so spaces or ampersands typed by the user stay
        // inside the word parameter. Most other builders here insert their arguments without
        // encoding.
        Uri.Builder builder = Uri.parse(getGameDomain() + "/api/blacklist_word").buildUpon();
        builder.appendQueryParameter("word", word);
        return builder.build().toString();
    }
    /**
     * language is inserted into the query without encoding.
     */
    public String getApiSuggestTeamName(String language) { return String.format("%s/api/team-names?suggest_team_name=true&locale=%s", getGameDomain(), language);  }

    public String getAvailableTrainingsApi() { return getGameDomain() + "/api/training/available"; }

    public String getApiStrategySave(int teamId) { return getGameDomain() + "/api/teams/" + teamId + "/strategies"; }

    public String getApiGetListNews() { return getGameDomain() + "/api/news"; }

    public String getApiWall() { return getGameDomain() + "/api/wall"; }

    public String getApiItems( ) { return getGameDomain() + "/api/items/"; }
    public String getApiActivateItem(int itemId, int effectId) { return getGameDomain() + "/api/items/" + itemId + "/" + effectId; }
    public String getApiMarketCategories( ) { return getGameDomain() + "/api/item-info-category/"; }
    public String getApiMarketCategoryItems(int id) { return getGameDomain() + "/api/item-info-category/" + id + "?with_items=true"; }
    public String getApiBuyItem(int id) { return getGameDomain() + "/api/item-info/buy/" + id; }

    /**
     * playerId 0 selects the list endpoint with its trailing slash, which OffersNode uses. Any
     * other value, negatives included, selects /api/players_offers/<id>.
     */
    public String getApiPlayerOffers(int playerId) {
        String url;
        url = getGameDomain() + "/api/players_offers/";
        if (playerId != 0)
            url = getGameDomain() + String.format("/api/players_offers/%d", playerId);
        return url;
    }

    public String getApiPlayerContract(int playerId) { return String.format("%s/api/players_contracts/%d", getGameDomain(), playerId); }

    /**
     * The action string goes into the query unencoded.
     */
    private String getApiWatchPlayer(int playerId, String action) { return getGameDomain() + "/api/watches_players/" + playerId + "?action=" + action; }
    private String getApiWatchedPlayers( ) { return getGameDomain() + "/api/watches_players/"; }

    private String getApiTeamEnergize( int teamId ) { return getGameDomain() + "/api/teams/" + teamId + "/energize"; }
    public String getApiTeamBudget( ) { return getGameDomain() + "/api/budget/"; }


    /* Nodes */
    public SimpleJSONArrayNode getRankingDataNode(int page) throws Exception { return new SimpleJSONArrayNode(getApiRanking(page)); }
    /**
     * Each of these get methods builds a new node on every call and does not register it in
     * allNodes, so its lifetime is up to the caller.
     */
    public SimpleJSONArrayNode getTeamItemsDataNode( ) throws Exception { return new SimpleJSONArrayNode(getApiItems()); }
    public SimpleJSONArrayNode getTeamItemCategoryDataNode( ) throws Exception { return new SimpleJSONArrayNode(getApiMarketCategories()); }
    public SimpleJSONObjectNode getTeamItemCategoryItemsDataNode(int categoryId) throws Exception { return new SimpleJSONObjectNode(getApiMarketCategoryItems(categoryId)); }
    public SimpleJSONArrayNode getLeagueRankingDataNode(int leagueId) throws Exception { return new SimpleJSONArrayNode( getApiLeagueRanking(leagueId)); }

    public SimpleJSONObjectNode getTeamEnergizeCostNode(int teamId) throws Exception { return new SimpleJSONObjectNode(getApiTeamEnergize(teamId)); }
    public SimpleJSONObjectNode getTeamBudgetNode( ) throws Exception { return new SimpleJSONObjectNode(getApiTeamBudget()); }

    /**
     * Updates the static domain and saves it under the same key that create reads. Existing nodes
     * keep their stored URLs, and the HttpRequestHelper was given the domain when create ran.
     */
    public static void setGameDomain(String domain) {
        KolData.gameDomain = domain;
        SharedPrefHelper sharedpref = new SharedPrefHelper(KolApplication.getInstance().getApplicationContext());
        sharedpref.saveString("SERVER_ADDRESS", KolData.gameDomain);
    }


    /**
     * Falls back to the built-in server when neither setGameDomain nor a SERVER_ADDRESS saved by
     * it (read in create) gave a domain. URL builders call this every time, but nodes keep the
     * URL string they were built with.
     */
    public static String getGameDomain()
    {
        // null is the only trigger. The default is cached in the static field, so later calls
        // return it directly.
        if ( gameDomain == null ) {
            gameDomain = "https://www.game-server.example";
        }
        return gameDomain;
    }

    /**
     * These callback interfaces are invoked from request success listeners, after the server has
     * answered.
     */
    public interface OnFriendshipCallCompletedInterface {
        void OnFriendshipCallCompleted();
    }

    public interface OnItemBought {
        void itemBought();
    }

    public interface OnAutoAssignResult {
        void onLineupReceived(Lineup l);
    }

    public interface OnItemActivatedInterface {
        void ItemActivatedCompleted();
    }


    /**
     * The response is ignored and no node is invalidated, so notification lists change only when
     * something else invalidates them.
     */
    public void deleteNotification(int notification_id) {
        requestHelper.makeJsonObjRequest(Request.Method.DELETE, getApiDeleteNotification(notification_id), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        });
    }

    /**
     * The response is ignored; no local node, including the cached game count, is refreshed here.
     */
    public void replenishGames() {
        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiReplenish(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        });
    }

    /**
     * Invalidates meDataNode before notifying the caller, so a refetch of the player's data has
     * been requested by the time itemBought runs. callback must be non-null because it is called
     * without a check.
     */
    public void purchaseItem(int itemInfoId, final OnItemBought callback) {
        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiBuyItem(itemInfoId), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                meDataNode.invalidate();
                callback.itemBought();
            }
        });

    }

    /**
     * The order is the reverse of purchaseItem: the callback runs first, then meDataNode is
     * invalidated.
     */
    public void activateItem(int itemId, int effectId, final OnItemActivatedInterface callback) {
        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiActivateItem(itemId,effectId), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.ItemActivatedCompleted();
                meDataNode.invalidate();
            }
        });
    }

    //**********************************************************************************************
    // business/power functions.
    //**********************************************************************************************

    public void friendshipRequest(Integer userId, Integer notificationId) {
        // request, accept and ignore all POST an action payload to /api/friendships/<userId>,
        // while delete sends DELETE with no body. Only accept passes a completion callback.
        callFriendshipApi(userId, Request.Method.POST, makeFriendshipPayload("request"), notificationId, null);
    }

    public void friendshipAccept(Integer userId, Integer notificationId, OnFriendshipCallCompletedInterface ofcci) {
        callFriendshipApi(userId, Request.Method.POST, makeFriendshipPayload("accept"), notificationId, ofcci);
    }

    public void friendshipIgnore(Integer userId, Integer notificationId) {
        callFriendshipApi(userId, Request.Method.POST, makeFriendshipPayload("ignore"), notificationId, null);
    }

    public void friendshipDelete(Integer userId, Integer notificationId) {
        callFriendshipApi(userId, Request.Method.DELETE, null, notificationId, null);
    }

    /**
     * Example: makeFriendshipPayload("accept") yields {"action":"accept"}. With a literal key and
     * a string value, put has nothing to reject, so the catch only logs.
     */
    private JSONObject makeFriendshipPayload(String action) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }
    /**
     * Per the org.json put contract, a null value removes the key. A null receipt, id or
     * developerPayload is therefore left out of the body rather than sent as null.
     */
    private JSONObject makePaymentPayload(String receipt, String id, String developerPayload) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("option", "googleinapp");
            payload.put("token", receipt);
            payload.put("sku", id);
            payload.put("developerPayload", developerPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }

    private JSONObject makePaymentPayload(String id) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("option", "googleinapp");
            payload.put("sku", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }

    /**
     * Success handling acts only when the call came from a notification: it deletes that
     * notification, then runs the callback if one was given. A null notificationId means the
     * callback is never reached, even on success.
     */
    private void callFriendshipApi(final Integer userId, int method, JSONObject payload, final Integer notificationId, final OnFriendshipCallCompletedInterface callback) {
        String urlAddRequest = getApiFriends() + "/" + userId;

        requestHelper.makeJsonObjRequest(method, urlAddRequest, payload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if ( notificationId != null ) {
                    // This is an action on a notification, delete the notification.
                    deleteNotification(notificationId);
                    if ( callback != null ) callback.OnFriendshipCallCompleted();
                }
            }
        });
    }


    public interface SuggestedTeamNameListener {
        void onSuggestedTeamNameReceived(String teamName);
    }

    /**
     * A payload error is logged and the request is still sent with whatever keys were added. The
     * success listener only logs.
     */
    public void saveFacebookInvite(String requestId, String receiverFBProviderId){
        JSONObject payload = new JSONObject();
        try {
            payload.put("request_id", requestId);
            payload.put("receiver_provider_id", receiverFBProviderId);
        } catch (JSONException e) {
           Log.e("KolData", "FB Invite invite json exception", e );
        }

        requestHelper.makeJsonObjRequest(Request.Method.POST, getGameDomain() + "/api/invitations/facebook", payload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("KolData", "FB Invite added to DB");
            }
        });
    }

    /**
     * If toJSONObject throws, no request is sent at all. On success, meDataNode is invalidated so
     * player data is fetched again.
     */
    public void saveLineup(Lineup lineup ) {

        try {
            JSONObject payload = lineup.toJSONObject();
            String url = String.format("%s/api/lineup/%d", getGameDomain(), lineup.getId());

            requestHelper.makeJsonObjRequest(Request.Method.POST, url, payload, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // invalidate my data.
                    meDataNode.invalidate();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is built as text. Example: teamId 7 gives {"strategies":<strategies>,"id":"7"},
     * with the id sent as a string. If parsing fails, payload stays null and the POST still goes
     * out. The server's response is written straight into strategiesNode instead of refetching the
     * team.
     */
    public void saveStrategies(int teamId, JSONObject strategies) {
        JSONObject payload = null;

        try {
            payload = new JSONObject("{\"strategies\":" + strategies + ",\"id\":\"" + teamId + "\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiStrategySave(teamId), payload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                strategiesNode.set(response);
            }
        });
    }

    public interface OnPlayerOfferSavedInterface {
        void onOfferSaved();
    }

    /**
     * Example: player 12, 2 seasons, salary 1.5, noncompete true gives
     * {"player_id":12,"seasons":2,"salary":1.5,"non_compete":true}. A null noncompete becomes JSON
     * null. A playerId of 0 posts to the offers list URL. listener must be non-null.
     */
    public void savePlayerOffer(int playerId, int numberOfSeasons, double salary, Boolean noncompete,  final OnPlayerOfferSavedInterface listener) {
        JSONObject payload = null;

        try {
            payload = new JSONObject("{\"player_id\":"+ playerId +",\"seasons\":"+ numberOfSeasons+",\"salary\":" + salary + ",\"non_compete\":"+ noncompete + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiPlayerOffers(playerId), payload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onOfferSaved();
            }
        });
    }

    public interface OnContractReleasedInterface {
        void onContractReleased();
    }

    /**
     * A POST to the player's contract URL; listener must be non-null because it is called without
     * a check.
     */
    public void releasePlayerContract(int playerId, final OnContractReleasedInterface listener) {

        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiPlayerContract(playerId), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onContractReleased();
            }
        });
    }

    public interface OnPlayerWatch {
        void onPlayerWatch();
    }

    /**
     * Invalidates the shared watchesNode so its list refetches, then notifies the listener. Nodes
     * from allocWatchesNode are not invalidated.
     */
    public void watchPlayer(int player_id, String action, final OnPlayerWatch listener) {

        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiWatchPlayer(player_id, action), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                watchesNode.invalidate();
                listener.onPlayerWatch();
            }
        });
    }

    /**
     * Each claim method posts action=claim to the item's progress URL, then invalidates the one
     * shared node that lists those items so the claimed state is fetched again.
     */
    public void claimObjective(int objective_id) {
        String url = getGameDomain() + "/api/objective-progress/" + objective_id  + "?action=claim";
        requestHelper.makeJsonObjRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dailyObjectiveNode.invalidate();
            }
        });
    }
    public void claimAchievement(int achievement_id) {
        String url = getGameDomain() + "/api/user-achievement-progress/" + achievement_id  + "?action=claim";
        requestHelper.makeJsonObjRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                achievementsNode.invalidate();
            }
        });
    }

    public void claimReward(int reward_id) {
        String url = getGameDomain() + "/api/teams/league_rewards/" + reward_id  + "?action=claim";
        requestHelper.makeJsonObjRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                leagueRewardsNode.invalidate();
            }
        });
    }

    /**
     * Invalidates the star list the caller passes in, plus meDataNode. starPlayersNode must be
     * non-null when the response arrives.
     */
    public void buyStarPlayer(int star_player_id, final StarPlayersNode starPlayersNode) {
        String url = getGameDomain() + "/api/star_players/" + star_player_id;
        requestHelper.makeJsonObjRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                starPlayersNode.invalidate();
                meDataNode.invalidate();
            }
        });
    }

    public interface OnTrainingPointsAppliedInterface {
        void onTrainingPointsApplied();
    }

    /**
     * The points object is posted as the body unchanged; listener may be null.
     */
    public void applyTrainingPoints(int player_id, JSONObject points, final OnTrainingPointsAppliedInterface listener ) {
        String      url = String.format("%s/api/players/%d/apply_training_points", getGameDomain(), player_id);

        requestHelper.makeJsonObjRequest(Request.Method.POST, url, points, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if ( listener != null ) listener.onTrainingPointsApplied();
            }
        });
    }

    /**
     * optString gives an empty string when team_name is absent, so the listener always receives a
     * non-null name.
     */
    public void getSuggestedTeamName(String language, final SuggestedTeamNameListener listener) {
        String apiUrl = getApiSuggestTeamName(language);


        requestHelper.makeJsonObjRequest(Request.Method.GET, apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onSuggestedTeamNameReceived(response.optString("team_name"));
            }
        });


    }


    //**********************************************************************************************
    // Other Get Nodes.
    //**********************************************************************************************
    public TeamNode allocTeamNode(int teamId) throws Exception { return new TeamNode(new SimpleJSONObjectNode(getApiTeam(teamId))); }    // alloc a separate node for another team.
    /**
     * Nodes from the alloc methods are owned by the caller. None is added to allNodes, so
     * reinitAllNodes and recreate leave them alone. allocTeamNode above builds a single-parent
     * TeamNode fed only by its own fetch, not by the me response.
     */
    public NotificationsNode allocNotificationNode() throws Exception { return new NotificationsNode(); }
    public SimpleJSONObjectNode allocLeagueLeaders(int leagueId) throws Exception { return new SimpleJSONObjectNode(getApiLeagueLeaderboard(leagueId)); }
    public SimpleJSONObjectNode allocUserPreferenceNode() throws Exception { return new SimpleJSONObjectNode(getApiUserPreferenceUrl()); }
    public SimpleJSONObjectNode allocLeague(int leagueId) throws Exception { return new SimpleJSONObjectNode(getApiLeague(leagueId)); }
    /**
     * Builds a separate PlayersDataNode under the given team node and joins it with the given
     * trainings node, so another team's roster can be shown with training data.
     */
    public PlayersNode allocPlayersNode(TeamNode teamNode, TrainingInProgressNode trainingsNode) throws Exception { return new PlayersNode(new PlayersDataNode(teamNode), trainingsNode); }  // create a separate players node for another team
    /**
     * Built with no URL, so it fetches nothing until refresh or setUrl gives it one.
     */
    public PlayersNode allocPlayersNode() throws Exception { return new PlayersNode(); }
    /**
     * The node is tied to this instance's playersNode, so details fetched for that player also
     * patch the shared roster. Returns null if construction throws.
     */
    public PlayerNode allocPlayerNode(int playerId) {
        try {
            return new PlayerNode(new PlayerDataNode(playerId), playersNode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public SimpleJSONArrayNode allocPreviousMatchByTeamNode(int teamId, int cnt) throws Exception { return new SimpleJSONArrayNode(getApiPreviousMatchByTeamUrl(teamId, cnt)); }
    public SimpleJSONArrayNode allocLeagueMatchByTeamNode(int teamId) throws Exception { return new SimpleJSONArrayNode(getApiLeagueMatchByTeamUrl(teamId)); }

    /**
     * setData takes the day first, then the league id, and invalidates the node so it fetches the
     * new pair.
     */
    public LeaguesMatchNode allocLeagueMatchByLeagueNode(int leagueId, int day) throws Exception {
        LeaguesMatchNode lmn = new LeaguesMatchNode();
        lmn.setData(day, leagueId);
        return lmn;
    }
    public SimpleJSONObjectNode allocNextleagueGame(int teamId) throws Exception { return new SimpleJSONObjectNode(getApiNextLeagueMatch(teamId)); }
    /**
     * Unlike allocPlayerNode, the player is converted on its own and never merged into a roster
     * list. Returns null if construction throws.
     */
    public PlayerNode allocOtherTeamPlayer(int playerId) {
        try { return new PlayerNode(new PlayerDataNode(playerId)); } catch (Exception e) { e.printStackTrace(); return null; }
    }
    public StarPlayersNode allocStarPlayerNode() {
        try { return new StarPlayersNode(); } catch (Exception e) { e.printStackTrace(); return null; }
    }
    public PlayersNode allocFreeAgentsNode(String extraParam, Integer limit, String order, Boolean sorted ) {
        try { return new PlayersNode(getApiFreeAgentsList(extraParam, limit, order, sorted)); } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Returns true only when the new URL differs, which is also the only case that invalidates the
     * node; passing identical filters causes no refetch.
     */
    public boolean refreshFreeAgentsNode(PlayersNode node, String extraParam, Integer limit, String order, Boolean sorted ) {
        return node.setUrl(getApiFreeAgentsList(extraParam, limit, order, sorted));
    }

    public PlayersNode allocPlayerLastSeasonListNode(String extraParam, Integer limit, String order, Boolean sorted ) {
        try { return new PlayersNode(getApiPlayerLastSeasonList(extraParam, limit, order, sorted)); } catch (Exception e) { e.printStackTrace(); return null; }
    }

    public boolean refreshPlayerLastSeasonListNode(PlayersNode node, String extraParam, Integer limit, String order, Boolean sorted ) {
        return node.setUrl(getApiPlayerLastSeasonList(extraParam, limit, order, sorted));
    }

    public LeaguesNode allocLeagueNode() throws Exception { return new LeaguesNode(); }

    public WatchesNode allocWatchesNode() throws Exception { return new WatchesNode(); }

    public OffersNode allocOffersNode() throws Exception { return new OffersNode(); }

    public DailyObjectiveNode allocDailyObjectivesNode() throws Exception { return new DailyObjectiveNode(); }

    public TeamLineupNode allocTeamLineupNode() throws Exception { return new TeamLineupNode(); }

    //Team create response
    public void teamCreateResponse(JSONObject team){
        // The created team goes straight into teamDataNode, which passes it on to teamNode and the
        // nodes derived from it. meDataNode is then invalidated so the new team id arrives and the
        // startIt listener can set the team URL.
        teamDataNode.set(team);
        meDataNode.invalidate();
    }

    //**********************************************************************************************
    // Static functions.
    //**********************************************************************************************
    private static Player buildPlayerFromJSONObject(JSONObject player, JSONArray allTrainingPoints) throws JSONException {
        // Linear search: n players and m training entries cost n times m comparisons. The first
        // entry whose player_id equals the player's id wins; with no match, or no list, Training
        // stays null. A missing player_id or id throws, and the caller drops that player.
        JSONObject  trainPnts = null;


        // look for training points for this player.
        if ( allTrainingPoints != null ) {
            for ( int i = 0; i < allTrainingPoints.length(); i++ ) {
                JSONObject trainPntsForPlayer = allTrainingPoints.getJSONObject(i);

                if ( trainPntsForPlayer.getInt("player_id") == player.getInt("id") ) {
                    trainPnts = trainPntsForPlayer;
                    break;
                }
            }
        }

        Player thePlayer = Player.fromJSONObject(player);
        thePlayer.Training = trainPnts;

        return thePlayer;
    }
    /**
     * An element that fails to parse is skipped, so the result can be shorter than data. data
     * itself must be non-null.
     */
    private static ArrayList<Player> dataToPlayerList(JSONArray data, JSONArray trainingData) {
        ArrayList<Player> list = new ArrayList<>();

        for(int i = 0; i < data.length(); i++) {
            try {
                JSONObject playerdata = data.getJSONObject(i);

                list.add(buildPlayerFromJSONObject(playerdata, trainingData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }


    // reacting to specific events.
    public void updateFriendStatus(JSONObject notification_object) {
        myFriendships.updateFriendStatus(notification_object);
    }

    public void clearAllFriendships() {
        myFriendships.clearAllFriendships();
    }

    public void updateMyNotifications() { myNotifications.invalidate();  }
    public void updateMyTrainings(JSONArray trainings) {trainingsInProgress.set(trainings);  }
    /**
     * Example: metadata {"quantity": 40} writes 40 into the cached Me JSON and republishes it. A
     * missing quantity throws, which is logged, and the value is left unchanged; the millions and
     * game-count updaters follow the same rule.
     */
    public void updateMyStars(JSONObject metadata) { try { me.updateStars(metadata.getInt("quantity")); } catch (JSONException e) { e.printStackTrace(); }  }
    public void updateMyMillions(JSONObject metadata) { try { me.updateMillions(metadata.getInt("quantity")); } catch (JSONException e) { e.printStackTrace(); }  }
    public void updateMyGameCount(JSONObject metadata) { try { me.updateGameCount(metadata.getInt("quantity")); } catch (JSONException e) { e.printStackTrace(); }  }
    /**
     * The pushed game is merged into the live list under the same ordering and size cap as a full
     * refresh, then listeners are notified.
     */
    public void updateLiveGames(JSONObject game_data) {
        try { liveMatchesNode.updateGame(MatchResult.fromJSONObject(game_data)); } catch (JSONException e) {  e.printStackTrace(); }
    }

    public void updateMyAchievementProgress() {
        me.invalidate();
    }

    public void updateObjectiveProgress(JSONObject data) {
        // Fetches the objective-progress list and, on success, invalidates me. The response body
        // is discarded.
        String      url = getApiObjectiveProgressUrl();
        requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                me.invalidate();
            }
        });
    }

    /**
     * lineupId must be non-null because intValue is called on it. If the returned lineup fails to
     * parse, the listener is never called.
     */
    public void getAutoAssign(Integer lineupId , final OnAutoAssignResult listener) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("id", lineupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestHelper.makeJsonObjRequest(Request.Method.POST, getApiAutoLineup(lineupId.intValue()), payload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    listener.onLineupReceived(Lineup.fromJSONObject(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //**********************************************************************************************
    // Chat.
    //**********************************************************************************************
    public void onChatMessageRecieved(ChatMgr.ChatMessage message) { chatMgr.onMessageReceived(message); }
    /**
     * Chat events and lookups are forwarded unchanged to chatMgr.
     */
    public void onChatRoomCreated(ChatMgr.Room room) { chatMgr.onRoomCreated(room); }
    public void onChatRoomRemoved(String roomId) { chatMgr.onRoomDeleted(roomId); }
    public String getChatRoomName(String roomId, int id) { return chatMgr.getRoomName(roomId, id); }
    public ChatMgr.Room getChatRoom(String roomId) { return chatMgr.getRoom(roomId); }
    public void forceRoomRefresh(ChatMgr.Room room) { chatMgr.forceNotify(room); }

    //**********************************************************************************************
    // Data classes.
    //**********************************************************************************************
    public class FriendshipInfo {
        /**
         * allFriendships holds every known user by id. The other maps split those users by
         * FriendshipType: friends, friendsConnected (the connected subset of friends), requests
         * for req_to_other, and friendsRequests for req_from_other. The getters return these live
         * maps, not copies.
         */
        private HashMap<Integer, User> allFriendships;
        private HashMap<Integer, User> friendsConnected;
        private HashMap<Integer, User> friends;
        private HashMap<Integer, User> requests;
        private HashMap<Integer, User> friendsRequests;

        FriendshipInfo() {
            allFriendships = new HashMap<>();
            friendsConnected = new HashMap<>();
            friends = new HashMap<>();
            requests = new HashMap<>();
            friendsRequests = new HashMap<>();
        }

        public User getUserById(Integer userId) { return allFriendships.get(userId); }
        public int getCountOfConnectedFriends() { return this.friendsConnected.size(); }
        public HashMap<Integer, User> getConnectedFriends() { return this.friendsConnected; }
        /**
         * Holds users whose type is req_to_other, not req_from_other.
         */
        public HashMap<Integer, User> getPendingFriendRequests() { return this.requests; }
        /**
         * True for any known user flagged connected, whatever the friendship type; unknown ids
         * give false.
         */
        public boolean isConnected(Integer userId) { return allFriendships.containsKey(userId) && allFriendships.get(userId).Connected; }
        /**
         * Any known user whose type is not exactly friend counts, including types the auxiliary
         * maps do not recognise. Unknown ids give false.
         */
        public boolean hasPendingRequest(Integer userId) { return allFriendships.containsKey(userId) && !allFriendships.get(userId).FriendshipType.equals("friend"); }
    }

    public class NotificationsNode extends DataMgr.Node<ArrayList<KolNotification>> {
        /**
         * The getter only queues the request and returns true. The list is replaced later, when
         * the response arrives, and a parse error leaves the previous list in place.
         */
        public NotificationsNode() throws Exception {
            super(new ArrayList<KolNotification>(),
                    new DataMgr.Getter<ArrayList<KolNotification>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<KolNotification>> node) {
                            String url = getApiNotifications();
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    try {
                                        node.set(KolNotification.fromJSONArray(response));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return true;
                        }
                    }
            );
        }
    }


    /**
     * Has no getter, so it never fetches by itself. Its content changes only through
     * updateFriendStatus and clearAllFriendships.
     */
    public class FriendshipsNode extends DataMgr.Node<FriendshipInfo> {
        public FriendshipsNode() throws Exception {
            super(new FriendshipInfo());
        }

        public User getFriendById(int id) {
            return data.allFriendships.get(id);
        }

        /**
         * Creates or updates one user and keeps the auxiliary maps consistent with that user's
         * FriendshipType and Connected values.
         */
        private User updateOneFriend(JSONObject friend) throws JSONException {
            User  friendship = getFriendById(friend.getInt("id"));

            // A new user needs every field except status, which may be absent. Any missing field
            // throws before the maps change.
            if ( friendship == null ) {
                friendship = new User(friend.getInt("id"),
                        friend.getInt("team_id"),
                        friend.getString("team_name"),
                        friend.getString("first_name"),
                        friend.getString("last_name"),
                        friend.getString("avatar"),
                        friend.getBoolean("connected"),
                        friend.optString("status", null ),
                        friend.getInt("stars"),
                        friend.getInt("level"),
                        friend.getInt("level_progress"),
                        friend.getString("role"),
                        friend.getString("friendship_type"));

                // Adding it.

                data.allFriendships.put(friendship.UserId, friendship);
                addToAuxilliaryMaps(friendship);
            }
            else {
                // Each field falls back to its current value when absent, so a partial
                // notification changes only what it carries.
                String prevFriendshipType = friendship.FriendshipType;
                Boolean previousConnected = friendship.Connected;

                friendship.Avatar = friend.optString("avatar", friendship.Avatar);
                friendship.Stars = friend.optInt("stars", friendship.Stars);
                friendship.Connected = friend.optBoolean("connected", friendship.Connected);
                friendship.Firstname = friend.optString("first_name", friendship.Firstname );
                friendship.Lastname = friend.optString("last_name", friendship.Lastname);
                friendship.Teamname = friend.optString("team_name", friendship.Teamname);
                friendship.Role = friend.optString("role", friendship.Role);
                friendship.Teamid = friend.optInt("team_id", friendship.Teamid);
                friendship.Status = friend.optString("status", friendship.Status);
                friendship.FriendshipType = friend.optString("friendship_type", friendship.FriendshipType);

                // Update other maps if necessary.
                if ( !friendship.FriendshipType.equals(prevFriendshipType) ) {
                    // changing status.
                    delFromAuxilliaryMaps(friendship.UserId);
                    addToAuxilliaryMaps(friendship);
                }
                else if ( prevFriendshipType.equals("friend") && !previousConnected.equals(friendship.Connected)) {
                    // Same type, but connectivity flipped: only friendsConnected changes, and only
                    // for friends. Example: a friend going from false to true is added there,
                    // while a req_to_other user changing connected is tracked in no auxiliary map.
                    if ( friendship.Connected) data.friendsConnected.put(friendship.UserId, friendship);
                    else data.friendsConnected.remove(friendship.UserId);
                }
            }

            return friendship;
        }

        /**
         * Removes the id from all four auxiliary maps, so a later addToAuxilliaryMaps starts from
         * a clean slate.
         */
        void delFromAuxilliaryMaps(Integer userId) {
            data.friends.remove(userId);
            data.friendsConnected.remove(userId);
            data.requests.remove(userId);
            data.friendsRequests.remove(userId);
        }

        /**
         * Types other than the three cases are recorded only in allFriendships.
         */
        void addToAuxilliaryMaps(User user) {
            switch (user.FriendshipType) {
                case "friend":
                    data.friends.put(user.UserId, user);
                    if (user.Connected)
                        data.friendsConnected.put(user.UserId, user);
                    break;

                case "req_to_other":
                    data.requests.put(user.UserId, user);
                    break;
                case "req_from_other":
                    data.friendsRequests.put(user.UserId, user);
                    break;
            }
        }

        /**
         * Republishes the same FriendshipInfo object through set so listeners hear of the change.
         * Every JSON error is raised before any field or map changes, so a failed update publishes
         * nothing.
         */
        public void updateFriendStatus(JSONObject  notification_object) {
            try {
                updateOneFriend(notification_object);
                set(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Swaps in a fresh empty FriendshipInfo, so maps obtained earlier from getConnectedFriends
         * and similar getters no longer reflect the node.
         */
        public void clearAllFriendships() {
            this.set(new FriendshipInfo());
        }
    }

    // The match results that are currently playing (or live as we call them).
    public class LiveMatchesNode extends DataMgr.Node<ArrayList<MatchResult>> {
        /**
         * Merges each game from the live array into the current list instead of replacing it, so
         * games missing from a later array stay until the size cap pushes them out. onChanged
         * fires once per batch, not once per game.
         */
        public LiveMatchesNode(SimpleJSONArrayNode liveNode) throws Exception {
            super(new ArrayList(),
                    liveNode,
                    new DataMgr.ParentToChildAssignment<JSONArray, ArrayList<MatchResult>>() {
                        @Override
                        public void assign(JSONArray parent, DataMgr.Node<ArrayList<MatchResult>> child) {
                            LiveMatchesNode matchNode = (LiveMatchesNode)child;

                            for ( int i = 0; i < parent.length(); i++ ) {
                                try {
                                    matchNode.updateOneGame(MatchResult.fromJSONObject(parent.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            matchNode.onChanged();
                        }
                    });
        }

        private void updateOneGame(MatchResult game_data) {
            ArrayList<MatchResult> matches = data;
            boolean already = false;
            int  idxInsert = -1;
            int  idxEndedGame = -1;

            // A game without a start time is ignored, which also keeps a null DateStarted out of
            // the ordering comparisons.
            if ( game_data.DateStarted == null ) return;


            // One pass does two jobs: it replaces a game with the same Id, and it remembers the
            // first position whose game started earlier than the new one. That position keeps the
            // list newest first.
            for ( int i = 0; i < matches.size(); i++ ) {
                if ( matches.get(i).Id == game_data.Id ) {
                    matches.set(i, game_data);
                    already = true;
                    break;
                }
                if ( idxInsert == -1 && game_data.DateStarted.isAfter(matches.get(i).DateStarted ))
                    idxInsert = i;
            }

            if ( already ) return;

            // newest games first.
            if ( idxInsert == -1 )
                matches.add(game_data);
            else
                matches.add(idxInsert, game_data);

            // Cap of 15 games. The ended game closest to the end is dropped; if none has ended,
            // the last entry goes. Example: 15 games plus a newer one inserted at 0 makes 16, and
            // the scan from index 15 downward removes the first ended game it finds.
            if ( matches.size() > 15 ) {

                for ( int i = matches.size() - 1; i >= 0; i-- ) {
                    if (matches.get(i).isEnded()) {
                        idxEndedGame = i;
                        break;
                    }
                }

                if ( idxEndedGame == -1 ) idxEndedGame = matches.size() -1;

                matches.remove(idxEndedGame);
            }

        }

        /**
         * Merges a single pushed game, then notifies listeners once.
         */
        public void updateGame(MatchResult game_data) {
            updateOneGame(game_data);
            onChanged();
        }
    }


    /**
     * Fetches the wall itself rather than deriving from wallDataNode, although both use the same
     * URL.
     */
    public class WallNode extends DataMgr.Node<ArrayList<WallPost>> {
        public WallNode() throws Exception {
            super(new ArrayList<WallPost>(),
                    new DataMgr.Getter<ArrayList<WallPost>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<WallPost>> node) {
                            String url = getApiWall();
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    try {
                                        node.set(WallPost.fromJSONArray(response));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return true;
                        }
                    }
            );
        }
    }

    public class StrategiesConfigNode extends DataMgr.Node<StrategiesConfig> {
        /**
         * Data stays null until the game-settings parent delivers an object, which is then
         * converted by StrategiesConfig.fromJSONObject.
         */
        public StrategiesConfigNode(DataMgr.Node<JSONObject> dataNode) throws Exception {
            super(null,
                    dataNode,
                    new DataMgr.ParentToChildAssignment<JSONObject, StrategiesConfig>() {
                        @Override
                        public void assign(JSONObject parent, DataMgr.Node<StrategiesConfig> child) {
                            child.set(StrategiesConfig.fromJSONObject(parent));
                        }
                    });
        }
    }



    /**
     * page and cntByPage are read each time the getter runs. Example: page 2 with the default 50
     * requests /api/leagues?page=2&limit=50. Entries that fail to parse are skipped.
     */
    public class LeaguesNode extends DataMgr.Node<ArrayList<League>> {
        int page = 1;
        int cntByPage = 50;

        public LeaguesNode() throws Exception {
            super(new ArrayList<League>(),
                    new DataMgr.Getter<ArrayList<League>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<League>> node) {
                            LeaguesNode     ln = (LeaguesNode) node;
                            String url = getApiLeagueList(ln.page, ln.cntByPage);
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    ArrayList<League>   list = new ArrayList<League>();
                                    for ( int i = 0; i < response.length(); i++ ) {
                                        try {
                                            list.add(League.fromJSONObject(response.getJSONObject(i)));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    node.set(list);

                                }
                            });
                            return true;
                        }
                    }
            );
        }

        /**
         * Changing the page and invalidating is enough, because the getter rebuilds the URL from
         * the fields.
         */
        public void setPage(int pageNo) {
            this.page = pageNo;
            invalidate();
        }
    }



    /**
     * Each array element wraps the player under a player key; elements without one are skipped.
     */
    public class WatchesNode extends DataMgr.Node<ArrayList<Player>> {
        public WatchesNode() throws Exception {
            super(new ArrayList<Player>(),
                    new DataMgr.Getter<ArrayList<Player>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<Player>> node) {
                            String url = getApiWatchedPlayers();
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    ArrayList<Player>   list = new ArrayList<Player>();
                                    for ( int i = 0; i < response.length(); i++ ) {
                                        try {
                                            list.add(Player.fromJSONObject(response.getJSONObject(i).getJSONObject("player")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    node.set(list);

                                }
                            });
                            return true;
                        }
                    }
            );
        }
    }

    public class OffersNode extends DataMgr.Node<ArrayList<Player>> {
        public OffersNode() throws Exception {
            super(new ArrayList<Player>(),
                    new DataMgr.Getter<ArrayList<Player>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<Player>> node) {
                            // Id 0 selects the list endpoint that returns all offers.
                            String url = getApiPlayerOffers(0);
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    ArrayList<Player>   list = new ArrayList<Player>();
                                    for ( int i = 0; i < response.length(); i++ ) {
                                        try {
                                            list.add(Player.fromJSONObject(response.getJSONObject(i).getJSONObject("player")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    node.set(list);

                                }
                            });
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * The getter reads leagueId and day, which default to league 1, day 1, each time it builds the
     * URL; setData changes both.
     */
    public class LeaguesMatchNode extends DataMgr.Node<ArrayList<MatchResult>> {
        int leagueId = 1;
        int  day = 1;

        public LeaguesMatchNode() throws Exception {
            super(new ArrayList<MatchResult>(),
                    new DataMgr.Getter<ArrayList<MatchResult>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<MatchResult>> node) {
                            LeaguesMatchNode     ln = (LeaguesMatchNode) node;
                            String url = getApiLeagueDay(ln.leagueId, ln.day);
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    ArrayList<MatchResult>   list = new ArrayList<>();
                                    for ( int i = 0; i < response.length(); i++ ) {
                                        try {
                                            list.add(MatchResult.fromJSONObject(response.getJSONObject(i)));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    node.set(list);
                                }
                            });
                            return true;
                        }
                    }
            );
        }

        /**
         * The argument order is day, then leagueId, unlike the URL builder, which takes the league
         * first.
         */
        public void setData(int day, int leagueId) {
            this.day = day;
            this.leagueId = leagueId;
            invalidate();
        }
    }


    /**
     * A team object without a strategies key throws inside assign and leaves the previous
     * strategies. saveStrategies also writes here directly from its response.
     */
    public class StrategiesNode extends DataMgr.Node<JSONObject> {
        public StrategiesNode(TeamNode teamNode) throws Exception {
            super(new JSONObject(),
                    teamNode,
                    new DataMgr.ParentToChildAssignment<JSONObject, JSONObject>() {
                        @Override
                        public void assign(JSONObject parent, DataMgr.Node<JSONObject> child) {
                            try {
                                child.set(parent.getJSONObject("strategies"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Replaces the whole list from each response; the buyStarPlayer call invalidates it after a
     * purchase.
     */
    public class StarPlayersNode extends DataMgr.Node<ArrayList<StarPlayer>> {
        public StarPlayersNode() throws Exception {
            super(new ArrayList<StarPlayer>(),
                    new DataMgr.Getter<ArrayList<StarPlayer>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<StarPlayer>> node) {
                            String url = getApiStarPlayerList();
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    try {
                                        node.set(StarPlayer.fromJSONArray(response));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return true;
                        }
                    }
            );
        }

        /**
         * Linear scan comparing the boxed id; returns null when the player is not loaded yet.
         */
        public StarPlayer getPlayerById(int playerId ) {
            for ( int i = 0; i < data.size(); i++ )
                if ( data.get(i).id.equals(playerId))
                    return data.get(i);

            return null;
        }
    }

    /**
     * Two modes. Team mode joins a roster with training entries from two parents. URL mode fetches
     * a player list from a URL, without training data.
     */
    public class PlayersNode extends DataMgr.Node<ArrayList<Player>> {
        TrainingInProgressNode   trainingsNode;
        String                   url;


        // constructor, update from players data node.
        public PlayersNode(final PlayersDataNode playerDataNode, final TrainingInProgressNode trainingsNode) throws Exception {
            // Both assignments ignore their parent argument and rebuild from the current data of
            // both parents. A roster change or a training change therefore produces the same
            // freshly joined list.
            super(new ArrayList<Player>(),
                    playerDataNode,
                    new DataMgr.ParentToChildAssignment<JSONArray, ArrayList<Player>>() {
                        @Override
                        public void assign(JSONArray parent, DataMgr.Node<ArrayList<Player>> child) {
                            child.set(dataToPlayerList(playerDataNode.getData(),trainingsNode.getData()));
                        }
                    },
                    trainingsNode,
                    new DataMgr.ParentToChildAssignment<JSONArray, ArrayList<Player>>() {
                        @Override
                        public void assign(JSONArray parent, DataMgr.Node<ArrayList<Player>> child) {
                            child.set(dataToPlayerList(playerDataNode.getData(),trainingsNode.getData()));
                        }
                    });
            this.trainingsNode = trainingsNode;
        }

        public PlayersNode() throws Exception {
            this((String)null);
        }

        /**
         * URL mode; the getter reads the url field at fetch time, so setUrl followed by
         * invalidation fetches the new list.
         */
        public PlayersNode(final String url) throws Exception {
            super(new ArrayList<Player>(),
                    new DataMgr.Getter<ArrayList<Player>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<Player>> node) {
                            String      url = ((PlayersNode)node).url;

                            // With no URL the getter returns false and sends nothing.
                            if ( url == null ) return false;

                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    // No training list is passed in this mode, so Training stays
                                    // null on every player.
                                    ArrayList<Player>   list = dataToPlayerList(response, null);
                                    node.set(list);
                                }
                            });
                            return true;
                        }
                    });

            this.url = url;
        }

        /**
         * Matches on Player_id with a boxed comparison; returns null when absent or not loaded
         * yet.
         */
        public Player getPlayerById(int playerId ) {
            for ( int i = 0; i < data.size(); i++ )
                if ( data.get(i).Player_id.equals(playerId))
                    return data.get(i);

            return null;
        }

        /**
         * True if any player has point_accum above zero in technical, physical, mental or
         * goalkeeper attributes. For a player whose attribute object lacks point_accum, checking
         * stops at that key and moves to the next player. An empty list gives false.
         */
        public boolean hasTrainingPoints() {
            ArrayList<Player> pl = data;

            for ( int i = 0; i < pl.size(); i++ ) {
                try {
                    Player      plr = pl.get(i);
                    if ( plr.Technical.getInt("point_accum") > 0 ||
                            plr.Physical.getInt("point_accum") > 0 ||
                            plr.Mental.getInt("point_accum") > 0 ||
                            plr.Gktechnical.getInt("point_accum") > 0) return true;
                } catch (JSONException e) {}
            }
            return false;
        }

        /**
         * url must be non-null; the stored url may be null. Returns whether a refetch was
         * triggered.
         */
        public boolean setUrl(String url) {
            if ( !url.equals(this.url) ) {
                this.url = url;
                invalidate();
                return true;
            }
            return false;
        }
    }

    public class PlayerNode extends DataMgr.Node<Player> {
        /**
         * Single-parent form: converts the whole player JSON into a new Player, with no roster
         * involved.
         */
        public PlayerNode(PlayerDataNode node) throws Exception {
            super(null,
                    node,
                    new DataMgr.ParentToChildAssignment<JSONObject, Player>() {
                        @Override
                        public void assign(JSONObject parent, DataMgr.Node<Player> child) {
                            try {
                                child.set(Player.fromJSONObject(parent));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }

        /**
         * Roster-linked form. When the player's details arrive, the matching Player inside
         * playerNodes is patched in place, the roster is notified, and the same object is
         * published here. If the player is not in the roster, the roster is invalidated instead.
         */
        public PlayerNode(final PlayerDataNode pn, final KolData.PlayersNode playerNodes) throws Exception {
            super(null, pn,
                    new DataMgr.ParentToChildAssignment<JSONObject, Player>() {
                        @Override
                        public void assign(JSONObject parent, DataMgr.Node<Player> child) {
                            try {
                                int playerId = parent.getInt("id");
                                Player plr = playerNodes.getPlayerById(playerId);

                                // Patching in place means every holder of this Player object sees
                                // the new fields without a new list being built.
                                if ( plr != null ) {
                                    plr.Avatar = parent.getString("avatar");
                                    plr.Flag =  parent.getString("country_name");
                                    plr.Jersey = parent.getInt("jersey_number");
                                    plr.FirstName = parent.getString("first_name");
                                    plr.LastName = parent.getString("last_name");
                                    plr.Age = parent.getInt("age");
                                    plr.Positions = parent.getJSONArray("positions");
                                    plr.Watches = parent.has("watches") ? parent.getJSONArray("watches") : new JSONArray();
                                    plr.Gktechnical = parent.getJSONObject("gk_technical_attributes");
                                    plr.Technical = parent.getJSONObject("technical_attributes");
                                    plr.Mental = parent.getJSONObject("mental_attributes");
                                    plr.Physical = parent.getJSONObject("physical_attributes");
                                    plr.GlobalStats = parent.getJSONObject("global_stats");
                                    plr.FriendlyStats = parent.getJSONObject("stats");
                                    plr.LeagueStats = parent.getJSONObject("league_stats");

                                    // Always keep the players list in sync.
                                    playerNodes.onChanged();


                                    // The same Player instance held by the roster is published,
                                    // not a copy.
                                    child.set(plr);
                                } else {
                                    // Player not in the list yet, reload it.
                                    playerNodes.invalidate();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    playerNodes,
                    new DataMgr.ParentToChildAssignment<ArrayList<Player>, Player>() {
                        @Override
                        public void assign(ArrayList<Player> parent, DataMgr.Node<Player> child) {
                            // Runs when the roster changes, including after the reload requested
                            // above, and looks the player up by the data node's id. If the player
                            // is still missing, this node keeps its previous value.
                            int     playerId = pn.getPlayerId();
                            Player  plr = playerNodes.getPlayerById(playerId);

                            if ( plr != null ) child.set(plr);
                        }
                    });
        }
    }


    /**
     * Has no URL until startIt sets one. getData exposes the raw array that PlayersNode joins
     * against.
     */
    public class TrainingInProgressNode extends SimpleJSONArrayNode {
        public TrainingInProgressNode( ) throws Exception {
            super(null);
        }

        public TrainingInProgressNode( String url ) throws Exception {
            super(url);
        }

        public final JSONArray getData() { return data; }
    }



    /**
     * Declared static, so it uses nothing from the enclosing KolData. When the team object has no
     * players array, the previous roster is kept.
     */
    public static class PlayersDataNode extends DataMgr.Node<JSONArray> {
        public PlayersDataNode(TeamNode parentNode) throws Exception {
            super(new JSONArray(),
                    parentNode,
                    new DataMgr.ParentToChildAssignment<JSONObject, JSONArray>() {
                        @Override
                        public void assign(JSONObject parent,DataMgr.Node< JSONArray> child) {
                            /* Only update when the players are present. */
                            if ( parent.optJSONArray("players") != null )
                                child.set(parent.optJSONArray("players"));
                        }
                    });
        }

        public final JSONArray getData() { return data; }
    }

    /**
     * The id is stored alongside the URL so the roster-linked PlayerNode can look the player up
     * without parsing the URL.
     */
    public class PlayerDataNode extends SimpleJSONObjectNode {
        private int     id;

        PlayerDataNode(int playerId) throws Exception {
            super(getApiPlayer(playerId));

            id = playerId;
        }

        /**
         * Updates both the id and the URL. Because setUrl runs with silent false, a refetch
         * happens only when the URL string differs.
         */
        public void setPlayerId(int playerId) {
            id = playerId;

            setUrl(KolData.this.getApiPlayer(playerId), false);
        }

        public int getPlayerId() { return id; }
    }

    /**
     * Fetches rewards with include_claimed=true, so claimed rewards stay in the list after
     * claimReward invalidates it.
     */
    public class LeagueRewardsNode extends DataMgr.Node<ArrayList<LeagueReward>> {
        public LeagueRewardsNode() throws Exception {
            super(new ArrayList<LeagueReward>(),
                    new DataMgr.Getter<ArrayList<LeagueReward>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<LeagueReward>> node) {
                            String url = getApiLeagueRewards();
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    try {
                                        node.set(LeagueReward.fromJSONArray(response));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            return true;
                        }
                    }
            );
        }


    }

    public class AchievementsNode extends DataMgr.Node<ArrayList<Achievement>> {
        int page = 1;
        int cntByPage = 20;

        /**
         * The getter replaces the list with each response; claimAchievement invalidates it after a
         * claim.
         */
        public AchievementsNode() throws Exception {
            super(new ArrayList<Achievement>(),
                new DataMgr.Getter<ArrayList<Achievement>>() {
                    @Override
                    public boolean get(final DataMgr.Node<ArrayList<Achievement>> node) {
                        String url = getApiAchievements();
                        requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    node.set(Achievement.fromJSONArray(response));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return true;
                    }
                }
            );
        }

        public void setPage(int pageNo) {
            this.page = pageNo;
            invalidate();
        }
    }

    /**
     * Reads the same objective-progress URL that updateObjectiveProgress calls; claimObjective
     * invalidates this node.
     */
    public class DailyObjectiveNode extends DataMgr.Node<ArrayList<DailyObjective>> {
        public DailyObjectiveNode() throws Exception {
            super(new ArrayList<DailyObjective>(),
                    new DataMgr.Getter<ArrayList<DailyObjective>>() {
                        @Override
                        public boolean get(final DataMgr.Node<ArrayList<DailyObjective>> node) {
                            String url = getApiObjectiveProgressUrl();
                            requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    try {
                                        node.set(DailyObjective.fromJSONArray(response));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Generic node that GETs one JSON object. Data starts null, and a null URL makes the getter
     * return false without sending a request.
     */
    public class SimpleJSONObjectNode extends DataMgr.Node<JSONObject> {
        String         url;

        SimpleJSONObjectNode(final String url) throws Exception {
            super(null,
                new DataMgr.Getter<JSONObject>() {
                    @Override
                    public boolean get(final DataMgr.Node<JSONObject> node) {
                        String      url = ((SimpleJSONObjectNode)node).url;

                        if ( url == null ) return false;

                        requestHelper.makeJsonObjRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                node.set(response);
                            }
                        });
                        return true;
                    }
                });

            this.url = url;
        }

        /**
         * silent true stores the new URL without invalidating. url must be non-null because equals
         * is called on it.
         */
        public void setUrl(String url, boolean silent) {
            if ( !url.equals(this.url) ) {
                this.url = url;

                if ( !silent )invalidate();
            }
        }
    }


    /**
     * Generic node that GETs a JSON array. Data starts as an empty array rather than null, so
     * readers can call length before the first fetch.
     */
    public class SimpleJSONArrayNode extends DataMgr.Node<JSONArray> {
        String      url;

        SimpleJSONArrayNode(final String url) throws Exception {
            super(new JSONArray(), new DataMgr.Getter<JSONArray>() {
                @Override
                public boolean get(final DataMgr.Node<JSONArray> node) {
                    String      url = ((SimpleJSONArrayNode)node).url;

                    if ( url == null ) return false;

                    requestHelper.makeJsonArrayRequest(url, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            node.set(response);
                        }
                    });
                    return true;
                }
            });

            this.url = url;
        }

        public void setUrl(String url) {
            if ( !url.equals(this.url) ) {
                this.url = url;
                invalidate();
            }
        }
    }

    /**
     * Source node for the logged-in player's JSON; MeNode and the second parent of TeamNode both
     * derive from it.
     */
    public class MeDataNode extends DataMgr.Node<JSONObject> {

        MeDataNode() throws Exception {
            super(null, new DataMgr.Getter<JSONObject>() {
                @Override
                public boolean get(final DataMgr.Node<JSONObject> node) {
                    // Uses its own retry policy: a 10000 ms initial timeout, one retry, and
                    // Volley's default backoff multiplier. The null before it is passed through to
                    // the helper unchanged.
                    requestHelper.makeJsonObjRequest(Request.Method.GET, getApiMeUrl(), null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    node.set(response);
                                }
                            },
                            null,
                            new DefaultRetryPolicy(10000,
                                    1,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    return true;
                }
            });
        }
    }

    /**
     * Two parents feed the same node: the direct team fetch supplies the whole object, and the me
     * response supplies its team sub-object. Whichever parent changed last decides the value.
     */
    public class TeamNode extends DataMgr.Node<JSONObject> {
        public TeamNode(DataMgr.Node<JSONObject> dataNode, DataMgr.Node<JSONObject> meDataNode) throws Exception {
            super(null, dataNode,
                new DataMgr.ParentToChildAssignment<JSONObject, JSONObject>() {
                    @Override
                    public void assign(JSONObject parent, DataMgr.Node<JSONObject> child) {
                        child.set(parent);
                    }
                },
                meDataNode,
                new DataMgr.ParentToChildAssignment<JSONObject, JSONObject>() {
                    @Override
                    public void assign(JSONObject parent, DataMgr.Node<JSONObject> child) {
                        // optJSONObject returns null when me has no team object, and that null is
                        // set as the team data.
                        JSONObject      teamData = parent.optJSONObject("team");

                        child.set(teamData);
                    }
                });
        }

        /**
         * Single-parent form used for other teams; it mirrors the fetched object as it is.
         */
        public TeamNode(DataMgr.Node<JSONObject> dataNode) throws Exception {
            super(null, dataNode,
                    new DataMgr.ParentToChildAssignment<JSONObject, JSONObject>() {
                        @Override
                        public void assign(JSONObject parent, DataMgr.Node<JSONObject> child) {
                            child.set(parent);
                    }
                });
        }
    }

    /**
     * Keeps only the first lineup in the array. An empty array throws, which is logged, and the
     * node stays as it was.
     */
    public class TeamLineupNode extends DataMgr.Node<Lineup> {
        public TeamLineupNode() throws Exception {
            super(null,
                new DataMgr.Getter<Lineup>() {
                    @Override
                    public boolean get(final DataMgr.Node<Lineup> node) {
                        requestHelper.makeJsonArrayRequest(getApiTeamLineup(), new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray allLineups) {
                                try {
                                    node.set(Lineup.fromJSONObject(allLineups.getJSONObject(0)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return true;
                    }
                });
        }
    }

    /**
     * Wraps each new me JSON in a fresh Me object; the update methods below then edit that
     * wrapper.
     */
    public class MeNode extends DataMgr.Node<Me> {
        public MeNode(MeDataNode meDataNode) throws Exception {
            super(null, meDataNode,
                new DataMgr.ParentToChildAssignment<JSONObject, Me>() {
                    @Override
                    public void assign(JSONObject parent, DataMgr.Node<Me> child) {
                        child.set(new Me(parent));
                    }
                });
        }

        /**
         * Mutates the cached Me JSON in place and republishes the same object. data must already
         * be set, so this works only after the first me response.
         */
        public void updateGameCount(int new_count) {
            data.updateGameCount(new_count);
            set(data);
        }

        public void updateMillions(int new_millions) {
            data.updateMillions(new_millions);
            set(data);
        }

        public void updateStars(int new_stars) {
            data.updateStars(new_stars);
            set(data);
        }
    }


    // convenience classes to access data.
    public class Me {
        /**
         * The raw object is kept, not copied, so the update methods write into the same JSON that
         * MeNode publishes.
         */
        private JSONObject data;    // the raw JSONData

        public Me(JSONObject data ) {
            this.data = data;
        }

        public Integer getMyId() { return this.data.optInt("id", 0);  }
        /**
         * -1 means no me data at all, and 0 means the data has no team_id; startIt treats both as
         * having no team.
         */
        public Integer getMyTeamId() { return this.data == null ? -1 : this.data.optInt("team_id", 0);  }
        public Integer getMyLevel() { return this.data == null ? -1 : this.data.optInt("level", 0);  }
        public String getMyTeamName() {
            try {  return this.data.optJSONObject("team").getString("name"); }
            catch (JSONException e) { e.printStackTrace(); return ""; }
        }
        public String getMyTeamAverage() {
            try {  return this.data.optJSONObject("team").getString("average"); }
            catch (JSONException e) { e.printStackTrace(); return ""; }
        }
        public double getPayroll() {
            try {
                return data.optJSONObject("team").getDouble("global_payroll");
            }
            catch (JSONException e) { e.printStackTrace(); return 0; }
        }
        public String getMyName() {
            try { return this.data.getString("first_name") + " " + this.data.getString("last_name"); }
            catch (JSONException e) { e.printStackTrace();  return ""; }
        }
        public String getMyRole() {
            try { return this.data.getString("role"); }
            catch (JSONException e) { e.printStackTrace();  return ""; }
        }
        public String getMyFirstName() { return this.data.optString("first_name",""); }
        public String getMyLastName() { return this.data.optString("last_name", "");  }
        public String getMyAvatar() { return this.data.optString("avatar", "");  }
        /**
         * Returned as text with a default of "0", whatever type the server sends.
         */
        public String getMyStars() { return this.data.optString("stars", "0");  }

        public void updateStars(int new_stars) { try { this.data.put("stars", new_stars); } catch (JSONException e) { e.printStackTrace(); } }
        /**
         * True if any match not in end_game has this team as home or away; an empty list gives
         * false.
         */
        public Boolean amIplaying(ArrayList<MatchResult> matches) {

            for (MatchResult m : matches)
                if (( !m.Status.equals("end_game") && m.Hometeam.Teamid.equals(this.getMyTeamId())) || (!m.Status.equals("end_game") && m.Awayteam.Teamid.equals(this.getMyTeamId()))  )
                    return true;

            return false;
        }
        public JSONObject getMyStats() throws JSONException { return this.data.getJSONObject("team").getJSONObject("team_stats"); }
        public int getMyTeamTheme() throws JSONException { return this.data.getJSONObject("team").getInt("team_theme"); }
        public Double getMyTeamPayroll() throws JSONException { return this.data.getJSONObject("team").getDouble("global_payroll"); }
        public String getMyWins() { return this.data.optString("consecutive_wins", "0");  }

        public Integer getMyGameCount() { return this.data.optInt("games_count", 0);   }
        public void updateGameCount(int new_count) { try { this.data.put("games_count", new_count); } catch (JSONException e) { e.printStackTrace(); } }
        public Integer getMyMaxGameCount() { return this.data.optInt("games_count_max", 0);   }
        public String getMyLocale() { return this.data.optString("locale", "en");  }
        public void updateMillions(int new_millions) { try { this.data.put("millions", new_millions); } catch (JSONException e) { e.printStackTrace(); } }
        public Integer getMyMillions() { return this.data.optInt("millions", 0);   }
        /**
         * A missing team object yields 0 through the catch, and a team without league_id yields 0
         * from optInt.
         */
        public int getMyLeagueId() {
            try { return this.data.getJSONObject("team").optInt("league_id");
            } catch (JSONException e) { return 0; }
        }

        public int getMyUserId() {
            try { return this.data.getInt("id");
            } catch (JSONException e) { e.printStackTrace(); return 0; }
        }

        /**
         * Only the exact role string admin counts; a missing role is logged and gives false.
         */
        public boolean iAmAdmin() {
            try { return this.data.getString("role").equals("admin");
            } catch (JSONException e) { e.printStackTrace(); return false; }
        }

    }

}
