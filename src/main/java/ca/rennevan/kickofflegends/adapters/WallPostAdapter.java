/*
 * Renders each wall post as a list row by inflating a fresh layout, collecting its child views
 * into a holder, then switching on the post's category string to fill either the match panel or
 * the news panel. The match panel reads the first entry of the post's tagged JSON array, while
 * news categories combine the post's author object with tagged entries. Images go through setImg,
 * which turns avatar values into full URIs or maps player image names to drawable resources. A
 * missing JSON key stops filling at that point, and the views not yet set keep their inflated
 * state.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.WallPost;
import ca.rennevan.kickofflegends.tools.ContextHelper;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WallPostAdapter extends ArrayAdapter<WallPost> {

    private static final String LD = "WallPostAdapter";
    /**
     * Kept for string resource lookups in getView and for resolving drawable names in setImg.
     */
    private Context mContext;
    private KolData kolData = KolData.get();

    /**
     * Passes 0 as the layout resource because getView is overridden and inflates its own row
     * layout, so ArrayAdapter's default view creation is never reached.
     */
    public WallPostAdapter(Context context, ArrayList<WallPost> posts) {
        super(context, 0, posts);

        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused, so each row starts
        // from the layout's default visibilities; this matters because several branches hide views
        // (for example HomeImage in star_player_signed) without ever making them visible again.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.wall_post_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.News = (LinearLayout) v.findViewById(R.id.news);
        holder.Match = (LinearLayout) v.findViewById(R.id.matchPost);
        holder.Title = (TextView) v.findViewById(R.id.title);
        holder.Subtitle = (TextView) v.findViewById(R.id.subtitle);
        holder.Text = (TextView) v.findViewById(R.id.text);
        holder.HomeImage = (AvatarView) v.findViewById(R.id.home);
        holder.AwayImage = (AvatarView) v.findViewById(R.id.away);
        holder.Icon = (IconTextView) v.findViewById(R.id.icon);

        // Views of a match type post
        holder.MatchHomeTeam = (AvatarView) v.findViewById(R.id.homeImage);
        holder.MatchAwayTeam = (AvatarView) v.findViewById(R.id.awayImage);
        holder.MatchHomeTeamName = (TextView) v.findViewById(R.id.matchHomeTeam);
        holder.MatchAwayTeamName = (TextView) v.findViewById(R.id.matchAwayTeam);
        holder.MatchHomeOwnerName = (TextView) v.findViewById(R.id.matchHomeName);
        holder.MatchAwayOwnerName = (TextView) v.findViewById(R.id.matchAwayName);
        holder.MatchPeriod = (TextView) v.findViewById(R.id.matchDate);
        holder.MatchResult = (TextView) v.findViewById(R.id.matchResult);
        holder.LeagueCup = (ImageView) v.findViewById(R.id.leagueCup);

        // The holder is attached as the row's tag, but within this method the fields are read from
        // the local holder directly.
        v.setTag(holder);

        // Get the data item for this position
        WallPost post = getItem(position);

        // Logs every row's category at info level under the tag "WPA=>".
        Log.i("WPA=>", post.category);

        // A String switch matches exactly and case-sensitively, and throws NullPointerException if
        // category is null; unmatched categories leave the row exactly as inflated.
        switch (post.category){
            // Match rows show the match panel and hide the news panel; tagged[0] must hold
            // home_team and away_team objects, each with a name and a user_info object carrying
            // avatar, first_name and last_name.
            case "game_result":
                holder.News.setVisibility(View.GONE);
                holder.Match.setVisibility(View.VISIBLE);

                try {
                    JSONObject tagged = post.tagged.getJSONObject(0);
                    JSONObject homeOwner = tagged.getJSONObject("home_team");
                    JSONObject awayOwner = tagged.getJSONObject("away_team");

                    // Type 1 routes the owner avatar through the URL handling in setImg.
                    setImg(homeOwner.getJSONObject("user_info").getString("avatar"), 1, holder.MatchHomeTeam);
                    setImg(awayOwner.getJSONObject("user_info").getString("avatar"), 1, holder.MatchAwayTeam);
                    holder.MatchHomeTeamName.setText(homeOwner.getString("name"));
                    holder.MatchAwayTeamName.setText(awayOwner.getString("name"));
                    // Owner name is built as first_name, a space, then last_name, reading
                    // user_info separately for each part.
                    holder.MatchHomeOwnerName.setText(homeOwner.getJSONObject("user_info").getString("first_name")
                            + " " + homeOwner.getJSONObject("user_info").getString("last_name"));
                    holder.MatchAwayOwnerName.setText(awayOwner.getJSONObject("user_info").getString("first_name")
                            + " " + awayOwner.getJSONObject("user_info").getString("last_name"));
                    // Scores are read as ints and joined with " - ", so home_score 2 and
                    // away_score 1 display as "2 - 1".
                    holder.MatchResult.setText(tagged.getInt("home_score") + " - " + tagged.getInt("away_score"));

                    // A non-zero league_id shows the cup icon; 0 hides it.
                    if(tagged.getInt("league_id") != 0){
                        holder.LeagueCup.setVisibility(View.VISIBLE);
                    }else{
                        holder.LeagueCup.setVisibility(View.GONE);
                    }

                    // The label depends on both period and status; any period other than 0, 1 or 2
                    // leaves MatchPeriod with its inflated text.
                    switch(tagged.getInt("period")){
                        // Period 0 with status "end_game" shows full time, any other status shows
                        // pre-match; unlike periods 1 and 2, this branch does not set MatchPeriod
                        // visible and relies on the layout's default.
                        case 0:
                            if(tagged.getString("status").equals("end_game")){
                                holder.MatchPeriod.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_FULL_TIME));
                            }else{
                                holder.MatchPeriod.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_PRE_MATCH));
                            }
                            break;
                        // In the first period, status "end_period" shows half time; otherwise the
                        // first-half label.
                        case 1:
                            holder.MatchPeriod.setVisibility(View.VISIBLE);
                            if(tagged.getString("status").equals("end_period")) {
                                holder.MatchPeriod.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_HALF_TIME));
                            }else{
                                holder.MatchPeriod.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_FIRST_HALF));
                            }
                            break;
                        // In the second period, status "end_game" shows full time; otherwise the
                        // second-half label.
                        case 2:
                            holder.MatchPeriod.setVisibility(View.VISIBLE);
                            if(tagged.getString("status").equals("end_game")) {
                                holder.MatchPeriod.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_FULL_TIME));
                            }else{
                                holder.MatchPeriod.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_SECOND_TIME));
                            }
                            break;
                    }

                } catch (JSONException e) {
                    // The failure is only printed; views filled before the missing key keep their
                    // values and the row is still returned.
                    e.printStackTrace();
                }
                break;

            // Training rows take player details from tagged[0] and the team avatar and name from
            // the post author.
            case "training_completed":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {

                    JSONObject tagged = post.tagged.getJSONObject(0);
                    JSONObject owner = post.author;

                    // Type 2 resolves player_avatar to a bundled drawable rather than a URI.
                    setImg(tagged.getString("player_avatar"), 2, holder.AwayImage);
                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_TRAINING_COMPLETED_TITLE));
                    holder.Subtitle.setText(owner.getString("team_name"));
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = tagged.getString("player_first_name");
                    String lastName = tagged.getString("player_last_name");
                    // The description format receives first name then last name, so its
                    // placeholders must consume them in that order.
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_TRAINING_COMPLETED_DESC), firstName, lastName));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Free agent rows read the player's avatar and names from tagged[0] and hide the
            // subtitle.
            case "free_agent_signed":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {
                    JSONObject tagged = post.tagged.getJSONObject(0);
                    JSONObject owner = post.author;

                    setImg(tagged.getString("avatar"), 2, holder.AwayImage);
                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_FREE_AGENT_SIGNED_TITLE));
                    holder.Subtitle.setVisibility(View.GONE);
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = tagged.getString("first_name");
                    String lastName = tagged.getString("last_name");
                    String teamName = owner.getString("team_name");
                    // Arguments go in the order team name, first name, last name, which the format
                    // string must match.
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_FREE_AGENT_SIGNED_DESC), teamName, firstName, lastName));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Same data shape as free_agent_signed, but the owner avatar is hidden after being
            // set, leaving only the player image visible.
            case "star_player_signed":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {
                    JSONObject tagged = post.tagged.getJSONObject(0);
                    JSONObject owner = post.author;

                    setImg(tagged.getString("avatar"), 2, holder.AwayImage);
                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    holder.HomeImage.setVisibility(View.GONE);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_STAR_PLAYER_SIGNED_TITLE));
                    holder.Subtitle.setVisibility(View.GONE);
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = tagged.getString("first_name");
                    String lastName = tagged.getString("last_name");
                    String teamName = owner.getString("team_name");
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_STAR_PLAYER_SIGNED_DESC), teamName, firstName, lastName));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Both categories share one branch that only hides AwayImage; titles, texts and panel
            // visibilities stay as inflated.
            case "player_expulsed":
            case "player_retired":
                holder.AwayImage.setVisibility(View.GONE);

                break;
            // Offer rows read the player from tagged[1], so the tagged array needs at least two
            // entries; with fewer, getJSONObject throws JSONException and the row keeps its
            // inflated content.
            case "player_offer":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {
                    JSONObject tagged = post.tagged.getJSONObject(1);
                    JSONObject owner = post.author;

                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    // HomeImage is made visible explicitly while the player image is hidden, so
                    // only the owner avatar shows.
                    holder.HomeImage.setVisibility(View.VISIBLE);
                    holder.AwayImage.setVisibility(View.GONE);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_PLAYER_OFFER_TITLE));
                    holder.Subtitle.setVisibility(View.GONE);
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = tagged.getString("first_name");
                    String lastName = tagged.getString("last_name");
                    String teamName = owner.getString("team_name");
                    // Arguments go in the order team name, first name, last name.
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_PLAYER_OFFER_DESC), teamName, firstName, lastName));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // New team rows use only the author object; tagged is not read.
            case "new_team_created":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {
                    JSONObject owner = post.author;

                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    holder.AwayImage.setVisibility(View.GONE);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_NEW_TEAM_TITLE));
                    holder.Subtitle.setText(owner.getString("team_name"));
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = owner.getString("first_name");
                    String lastName = owner.getString("last_name");
                    // Format receives the author's first name then last name.
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_NEW_TEAM_DESC), firstName, lastName));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Level-up rows follow the same author-only pattern as new_team_created with their own
            // title and description.
            case "user_level_up":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {
                    JSONObject owner = post.author;

                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    holder.AwayImage.setVisibility(View.GONE);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_USER_LEVEL_UP_TITLE));
                    holder.Subtitle.setText(owner.getString("team_name"));
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = owner.getString("first_name");
                    String lastName = owner.getString("last_name");
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_USER_LEVEL_UP_DESC), firstName, lastName));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Achievement rows take the achievement title from tagged[0].achievement and
            // everything else from the author.
            case "achievement_claimed":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {
                    JSONObject tagged = post.tagged.getJSONObject(0);
                    JSONObject owner = post.author;

                    holder.AwayImage.setVisibility(View.GONE);
                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_ACHIEVEMENT_CLAIMED_TITLE));
                    holder.Subtitle.setText(owner.getString("team_name"));
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = owner.getString("first_name");
                    String lastName = owner.getString("last_name");
                    String teamName = owner.getString("team_name");
                    String achievement = tagged.getJSONObject("achievement").getString("title");
                    // Four arguments in the order first name, last name, team name, achievement
                    // title.
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_ACHIEVEMENT_CLAIMED_DESC), firstName, lastName, teamName, achievement));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Objective rows use only the author and pass first name, last name and team name to
            // the description.
            case "objective_claimed":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {
                    JSONObject owner = post.author;

                    holder.AwayImage.setVisibility(View.GONE);
                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_OBJECTIVE_CLAIMED_TITLE));
                    holder.Subtitle.setText(owner.getString("team_name"));
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = owner.getString("first_name");
                    String lastName = owner.getString("last_name");
                    String teamName = owner.getString("team_name");
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_OBJECTIVE_CLAIMED_DESC), firstName, lastName, teamName));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Item rows mirror objective_claimed, with three author-derived arguments in the same
            // order.
            case "item_activated":
                holder.News.setVisibility(View.VISIBLE);
                holder.Match.setVisibility(View.GONE);

                try {
                    JSONObject owner = post.author;

                    holder.AwayImage.setVisibility(View.GONE);
                    setImg(owner.getString("avatar"), 1, holder.HomeImage);
                    holder.Title.setText(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_ITEM_ACTIVATED_TITLE));
                    holder.Subtitle.setText(owner.getString("team_name"));
                    holder.Icon.setVisibility(View.GONE);
                    String firstName = owner.getString("first_name");
                    String lastName = owner.getString("last_name");
                    String teamName = owner.getString("team_name");
                    holder.Text.setText(String.format(mContext.getString(R.string.PARTIALS_DASHBOARD_WALL_ITEM_ACTIVATED_DESC), firstName, lastName, teamName));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Returns the freshly inflated row whether or not JSON parsing succeeded.
        return v;
    }

    /**
     * imageType selects how imageValue is interpreted: 1 sets an avatar URI, 2 sets a drawable
     * resource, and any other value leaves the view unchanged; a null imageType throws
     * NullPointerException when unboxed for the switch.
     */
    private void setImg(String imageValue, Integer imageType, AvatarView imgHolder) {

        switch(imageType){

            // Avatar
            case 1:
                // Values starting with "http" are used as they are; anything else is
                // treated as relative to the game domain, so "img/a.png" becomes the domain plus
                // "/img/a.png".
                if(imageValue.startsWith("http")){
                    imgHolder.setAvatarUri(imageValue);
                }else {
                    imgHolder.setAvatarUri(KolData.getGameDomain() + "/" + imageValue);
                }
                break;

            // Player
            case 2:
                // Drops the last four characters and prefixes "player", so "12.png" becomes
                // "player12", which is then looked up as a drawable name; a value shorter than
                // four characters throws StringIndexOutOfBoundsException, which the JSONException
                // handlers in getView do not catch.
                imgHolder.setImageResource(ContextHelper.getDrawableIdFromName(mContext,"player" + imageValue.substring(0,imageValue.length() - 4)));
                break;
        }
    }

    /**
     * Holds references to both the news panel views and the match panel views of one inflated row,
     * so each branch of getView can fill or hide them without further lookups.
     */
    private class ViewHolder{

        TextView Title;
        TextView Subtitle;
        TextView Text;
        AvatarView HomeImage;
        AvatarView AwayImage;
        /**
         * Container for the match layout, shown only for game_result.
         */
        LinearLayout Match;
        /**
         * Container for the news layout, shown for the news categories and hidden for game_result.
         */
        LinearLayout News;
        /**
         * Hidden by every news branch that fills it.
         */
        IconTextView Icon;

        // Match type
        AvatarView MatchHomeTeam;
        AvatarView MatchAwayTeam;
        TextView MatchHomeTeamName;
        TextView MatchAwayTeamName;
        TextView MatchHomeOwnerName;
        TextView MatchAwayOwnerName;
        /**
         * Text chosen from the match period and status; see the period switch in getView.
         */
        TextView MatchPeriod;
        TextView MatchResult;
        /**
         * Shown only when the match's league_id is non-zero.
         */
        ImageView LeagueCup;
    }
}
