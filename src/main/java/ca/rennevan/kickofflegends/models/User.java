/*
 * Represents a user with team name, level, stars, role, presence status and friendship state, and
 * maps status codes to display strings. Three public constructors fill it: from explicit values,
 * by copying another User, or from a JSON object. Team extends it through the protected no-arg
 * constructor and the copy constructor. The status and friendship constants are the values that
 * getStatusResId, isMyFriend and canChatWithHim compare against Status and FriendshipType.
 */
package ca.rennevan.kickofflegends.models;

import ca.rennevan.kickofflegends.R;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * Values held in Status. getStatusResId maps each of these codes to a string resource, and
     * canChatWithHim checks for the phone status.
     */
    public static final String STATUS_CONNECTED_PHONE = "connected_phone";
    public static final String STATUS_CONNECTING = "connecting";
    public static final String STATUS_DISCONNECTING = "disconnecting";
    public static final String STATUS_DASHBOARD = "dashboard";
    public static final String STATUS_RANKING = "ranking";
    public static final String STATUS_PLAYING = "playing";
    public static final String STATUS_SETTINGS = "settings";
    public static final String STATUS_FRIENDS = "friends";
    public static final String STATUS_LEAGUES = "leagues";
    public static final String STATUS_OWN_TEAM = "own_team";
    public static final String STATUS_OTHER_TEAM = "other_team";
    public static final String STATUS_LINEUP = "lineup";
    public static final String STATUS_PREVIOUS_FIXTURES = "previous_fixtures";
    public static final String STATUS_STRATEGIES = "strategies";
    public static final String STATUS_STAR_PLAYERS = "star_players";
    public static final String STATUS_FREE_AGENTS = "free_agents";
    public static final String STATUS_WAITING_LOBBY = "lobby";
    public static final String STATUS_WATCHING = "watching";
    public static final String STATUS_PLAYERS_LAST_SEASON = "players_last_season";
    public static final String STATUS_TEAM_ITEM_MARKET = "team_item_market";
    /**
     * Values of FriendshipType, where only Friendship_Friend makes isMyFriend return true.
     */
    public static final String Friendship_RequestFromOther = "req_from_other";
    public static final String Friendship_Friend = "friend";
    public static final String Friendship_RequestToOther = "req_to_other";
    public Integer UserId;
    public Integer Teamid;
    public String Teamname;
    public String Firstname;
    public String Lastname;
    public String Avatar;
    public Integer Stars;
    public Integer Level;
    public Integer LevelProgress;
    public Boolean Connected;
    public String Status;
    public String Role;
    public String FriendshipType;

    public User(Integer userId, Integer teamId, String teamName, String firstName, String lastName, String avatar, Boolean connected, String status, Integer stars, Integer level, Integer levelProgress, String role, String friendshipType) {
        UserId = userId;
        Teamid = teamId;
        Teamname = teamName;
        Firstname = firstName;
        Lastname = lastName;
        Avatar = avatar;
        Connected = connected;
        Status = status;
        Stars = stars;
        Level = level;
        LevelProgress = levelProgress;
        Role = role;
        FriendshipType = friendshipType;
    }

    /**
     * Copies each field's reference. The fields are Strings and wrapper types, which cannot be
     * changed, so changes to one object never show in the other.
     */
    public User(User other) {
        UserId = other.UserId;
        Teamid = other.Teamid;
        Teamname = other.Teamname;
        Firstname = other.Firstname;
        Lastname = other.Lastname;
        Avatar = other.Avatar;
        Connected = other.Connected;
        Status = other.Status;
        Stars = other.Stars;
        Level = other.Level;
        LevelProgress = other.LevelProgress;
        Role = other.Role;
        FriendshipType = other.FriendshipType;
    }

    /**
     * The keys id, first_name, last_name, avatar, team_id, team_name and role are required and
     * throw JSONException if absent. When stars, level or level_progress are missing, they default
     * to 0, 1 and 0.
     */
    public User(JSONObject jsonObject) throws JSONException {
        UserId = jsonObject.getInt("id");
        Firstname = jsonObject.getString("first_name");
        Lastname = jsonObject.getString("last_name");
        Avatar = jsonObject.getString("avatar");
        Teamid = jsonObject.getInt("team_id");
        Teamname = jsonObject.getString("team_name");
        Role = jsonObject.getString("role");
        Stars = jsonObject.has("stars") ? jsonObject.getInt("stars") : 0;
        Level = jsonObject.has("level") ? jsonObject.getInt("level") : 1;
        LevelProgress = jsonObject.has("level_progress") ? jsonObject.getInt("level_progress") : 0;

        // This JSON has no presence or friendship fields, so users built this way start
        // disconnected and marked as friends, and Status stays null.
        Connected = false;
        FriendshipType = Friendship_Friend;
    }

    /**
     * Leaves all fields null for subclasses that fill them themselves, as Team.fromJSONObject
     * does.
     */
    protected User() {
    }

    /**
     * A switch on a String throws NullPointerException when status is null, so callers must pass a
     * non-null value. Any unknown code returns -1, which is not a resource id and must be checked
     * before the result is used.
     */
    public static int getStatusResId(String status) {
        switch (status) {
            case STATUS_CONNECTING:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_CONNECTING;
            case STATUS_DISCONNECTING:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_DISCONNECTING;
            case STATUS_PLAYING:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_PLAYING;
            case STATUS_RANKING:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_RANKING;
            case STATUS_WAITING_LOBBY:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_WAITING_LOBBY;
            case STATUS_WATCHING:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_WATCHING;
            case STATUS_DASHBOARD:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_DASHBOARD;
            case STATUS_OWN_TEAM:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_OWN_TEAM;
            case STATUS_OTHER_TEAM:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_OTHER_TEAM;
            case STATUS_LINEUP:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_LINEUP;
            case STATUS_LEAGUES:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_LEAGUES;
            case STATUS_FRIENDS:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_FRIENDS;
            case STATUS_SETTINGS:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_SETTINGS;
            case STATUS_STRATEGIES:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_STRATEGIES;
            case STATUS_PREVIOUS_FIXTURES:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_PREVIOUS_FIXTURES;
            case STATUS_FREE_AGENTS:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_FREE_AGENTS;
            case STATUS_STAR_PLAYERS:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_STAR_PLAYERS;
            case STATUS_PLAYERS_LAST_SEASON:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_PLAYERS_LAST_SEASON;
            case STATUS_CONNECTED_PHONE:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_CONNECTED_PHONE;
            case STATUS_TEAM_ITEM_MARKET:
                return R.string.TEMPLATE_TOP_FRIENDS_STATUS_STATUS_TEAM_ITEM_MARKET;
            default:
                return -1;
        }
    }

    /**
     * Returns false when Role is null, so a user with no role counts as not a bot.
     */
    public boolean isBot(){
        return Role != null && Role.equals("bot");
    }

    /**
     * Calling equals on the constant returns false instead of throwing when FriendshipType is
     * null, as in a Team from fromJSONObject, or empty, as in a Team from its field constructor.
     */
    public boolean isMyFriend() {
        return Friendship_Friend.equals(FriendshipType);
    }

    /**
     * A non-bot friend whose Status is connected_phone gets false, while the same friend with a
     * null Status gets true, because null never equals the phone status.
     */
    public boolean canChatWithHim() {
        return isMyFriend() &&
                !isBot() &&
                !STATUS_CONNECTED_PHONE.equals(Status);
    }
}
