/*
 * Builds one list row per notification, choosing the title, body text, avatar and the icons and
 * visibility of two buttons from the notification's Type string and its JSON Params. Clicks on a
 * row's go and dismiss buttons pass through goFromList and noFromList. Those turn the click into
 * calls on the host's Listener: delete the notification, close the panel, open a player, the team,
 * the leagues or a game scene, or answer a friendship request. The team id given at construction
 * decides whether a player opened from a notification counts as the user's own. The count passed
 * to setGameCount decides whether challenge rows offer an accept button.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.KolNotification;
import ca.rennevan.kickofflegends.tools.ContextHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Adapter over KolNotification items whose rows are built entirely in getView, so the layout
 * resource handed to ArrayAdapter is never used for inflation.
 */
public class NotificationAdapter extends ArrayAdapter<KolNotification> {
	/**
	 * Team id of the current user; goFromList passes it to togglePlayer and compares it with
	 * player_team_id to set the myTeam flag.
	 */
	private int myTeamId;
	/**
	 * Number of games the user can still start; getView reads it only for friend_challenge and
	 * cancelled_challenge rows, showing the go button when it is above zero.
	 */
	private int gameCount;
	private Listener listener;
	private KolData.FriendshipInfo friendshipInfo;
	/**
	 * Context used for every string template and drawable-name lookup in getView.
	 */
	private Context mContext;
	private KolData kolData = KolData.get();

	/**
	 * Callbacks the hosting screen implements; the adapter never changes data or screens itself,
	 * it only calls these from button clicks.
	 */
	public interface Listener {
		void closeNotifications();
		void deleteNotification(int id);
		void togglePlayer(int teamId, int playerId, boolean myTeam);
		void showTeam();
		void showLeagues();
		void toggleGameScene(Bundle params);
		/**
		 * goFromList always passes false for nomail when accepting a friendship request.
		 */
		void friendshipAccept(Integer userId, int notification_id, boolean nomail);
		void friendshipIgnore(Integer userId, int notification_id);
	}

	/**
	 * Resource id 0 is passed because getView inflates R.layout.notificationrow itself. gameCount
	 * starts at 0, so challenge rows hide their go button until setGameCount is called with a
	 * positive value.
	 */
	public NotificationAdapter(Context context, List<KolNotification> notifications,
							   Listener listener, int teamId) {
		super(context, 0, notifications);
		mContext = context;
        this.listener = listener;
        myTeamId = teamId;
        gameCount = 0;
    }

	/**
	 * Returns true only when the stored count actually changes, e.g. 0 then 2 returns true and a
	 * second 2 returns false. It does not refresh the list, so a caller that wants challenge rows
	 * redrawn must act on the true result.
	 */
	public boolean setGameCount(int gamesAvailable) {
		if(gameCount == gamesAvailable)
			return false;

		gameCount = gamesAvailable;
		return true;
	}

	/**
	 * Stores the reference as given; nothing else in getView or the click handlers reads it.
	 */
	public void setFriendships( KolData.FriendshipInfo friendshipInfo ) {
		this.friendshipInfo = friendshipInfo;
	}
    
    /**
     * convertView is ignored, so every call inflates a new row, and no state from an earlier
     * notification can leak into this one.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final KolNotification notification = getItem(position);
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is false because the list adds the returned view to parent itself; parent
        // is passed only so the row's layout parameters are resolved.
        View customView = inflater.inflate(R.layout.notificationrow, parent, false);
        // The avatar sits in the view with id away; branches either fill it from a drawable, fill
        // it from a URI, or hide it.
        AvatarView avatarView = (AvatarView) customView.findViewById(R.id.away);
		TextView title = (TextView) customView.findViewById(R.id.title);
		TextView text = (TextView) customView.findViewById(R.id.text);
		Button goButton = (Button) customView.findViewById(R.id.goButton);
		Button noButton = (Button) customView.findViewById(R.id.noButton);

		// Any missing or mistyped Params key throws JSONException and jumps to the catch. The row
		// is then returned filled only up to that point, and the click listeners set after the
		// branches are never attached.
		try {
			if (notification.Type.equals("training_completed")) {
				// Read first, so a training notification without training_nb_point fails before
				// the title is set.
				Integer statDiff = notification.Params.getInt("training_nb_point");
				title.setText("#" + notification.Params.getString("player_jersey_number") + " " +
						notification.Params.getString("player_first_name") + " " +
						notification.Params.getString("player_last_name"));

				// Fallback body text kept when training_category matches none of the four known
				// categories.
				String newType = "TRAINING";

				// Each category test calls getString again; a missing training_category throws on
				// the first test.
				if (notification.Params.getString("training_category").equals("TECH")) {
					String formatString = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_TECH);
					// statDiff is the only format argument, so the template is expected to hold
					// exactly one placeholder for the point count.
					newType = String.format(formatString, statDiff);
				} else if (notification.Params.getString("training_category").equals("GKTECH")) {
					String formatString = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_GKTECH);
					newType = String.format(formatString, statDiff);
				} else if (notification.Params.getString("training_category").equals("PHYS")) {
					String formatString = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_PHYS);
					newType = String.format(formatString, statDiff);
				} else if (notification.Params.getString("training_category").equals("MENTAL")) {
					String formatString = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_MENTAL);
					newType = String.format(formatString, statDiff);
				}

				// The avatar name is Params player_avatar with its last four characters removed
				// and player prepended; a 9-character value keeps its first 5 characters. A value
				// shorter than four characters makes substring throw
				// StringIndexOutOfBoundsException, which the JSONException handler below does not
				// catch.
				int resId = ContextHelper.getDrawableIdFromName(mContext,
						"player" + notification.Params.getString("player_avatar")
								.substring(0,notification.Params.getString("player_avatar").length() - 4));

				avatarView.setImageResource(resId);
				avatarView.setVisibility(View.VISIBLE);

				text.setText(newType);

				// Buttons carry no text; only their background drawables show the action, pageview
				// for opening the player and cancel for dismissing.
				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("friendship_accepted")) {
				title.setText(notification.Params.getString("user_first_name") + " " +
						notification.Params.getString("user_last_name"));

				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIENDSHIP_ACCEPTED);
				text.setText(headline);

				// Friend avatars are loaded by URI from user_avatar, unlike player avatars, which
				// are looked up as packaged drawables.
				avatarView.setAvatarUri(notification.Params.getString("user_avatar"));
				avatarView.setVisibility(View.VISIBLE);

				goButton.setVisibility(View.GONE);
				noButton.setText("");
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("friendship_request")) {
				title.setText(notification.Params.getString("user_first_name") + " " +
						notification.Params.getString("user_last_name"));

				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIENDSHIP_RECEIVED);
				text.setText(headline);

				avatarView.setAvatarUri(notification.Params.getString("user_avatar"));
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_done_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("friend_challenge")) {
				title.setText(notification.Params.getString("friend_first_name") + " " +
						notification.Params.getString("friend_last_name"));

				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIEND_INVITATION);
				text.setText(headline);

				avatarView.setAvatarUri(notification.Params.getString("friend_avatar"));
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				// Accepting a challenge is offered only while gameCount is positive; with zero
				// games the row keeps just the dismiss button.
				if( gameCount > 0 )
					goButton.setBackgroundResource(R.drawable.ic_done_black_24px);
				else
					goButton.setVisibility(View.GONE);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("cancelled_challenge")) {
				title.setText(notification.Params.getString("friend_first_name") + " " +
						notification.Params.getString("friend_last_name"));

				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_FRIEND_CANCELLED_INVITATION);
				text.setText(headline);

				avatarView.setAvatarUri(notification.Params.getString("friend_avatar"));
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				if( gameCount > 0 ) {
					goButton.setBackgroundResource(R.drawable.ic_done_black_24px);
				} else
					goButton.setVisibility(View.GONE);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("user_created_training")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_USER_CREATED_TRAINING_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_USER_CREATED_TRAINING_DESC);
				text.setText(headline);

				avatarView.setVisibility(View.GONE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_fitness_center_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("league_assigned")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_AUTOJOINED_LEAGUE_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_AUTOJOINED_LEAGUE_DESC);
				text.setText(headline);

				avatarView.setVisibility(View.GONE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.leagues);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("league_game_started")) {
				// The home team name is the only format argument of the description template.
				String opp_name = notification.Params.getString("home_team_name");

				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_GAME_STARTED_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_GAME_STARTED_DESC);
				text.setText(String.format(headline, opp_name));

				avatarView.setVisibility(View.GONE);

				goButton.setText("");
				noButton.setText("");
				// Both visibilities are set explicitly here; goFromList has no branch for this
				// type, so only dismiss is offered.
				goButton.setVisibility(View.GONE);
				noButton.setVisibility(View.VISIBLE);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("item_expired")) {
				String itemName = notification.Params.getString("item_name");

				title.setText(itemName);
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_ITEM_EXPIRED);
				text.setText(headline);

				avatarView.setVisibility(View.GONE);

				goButton.setText("");
				noButton.setText("");
				goButton.setVisibility(View.GONE);
				noButton.setVisibility(View.VISIBLE);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("level_up")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEVEL_UP_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEVEL_UP_DESC);
				text.setText(headline);

				avatarView.setVisibility(View.GONE);

				goButton.setText("");
				noButton.setText("");
				goButton.setVisibility(View.GONE);
				noButton.setVisibility(View.VISIBLE);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("league_maintenance_games")) {
				// league_day is formatted into the body template as its only argument.
				Integer leagueDay = notification.Params.getInt("league_day");
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_MAINTENANCE_TODAY_GAMES_TITLE));
				String body = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_MAINTENANCE_TODAY_GAMES_DESC);
				text.setText(String.format(body, leagueDay));

				avatarView.setVisibility(View.GONE);

				goButton.setText("");
				noButton.setText("");
				goButton.setVisibility(View.GONE);
				noButton.setVisibility(View.VISIBLE);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("autojoined_league_queue")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_AUTOJOIN_LEAGUE_QUEUE_TITLE));
				String body = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_AUTOJOIN_LEAGUE_QUEUE_DESC);
				text.setText(body);

				avatarView.setVisibility(View.GONE);

				goButton.setVisibility(View.GONE);
				noButton.setText("");
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("league_demotion")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_DEMOTION_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_DEMOTION_DESC);
				text.setText(String.format(headline, notification.Params.getString("old_league_name"),
						notification.Params.getString("new_league_name")));

				avatarView.setVisibility(View.GONE);

				goButton.setVisibility(View.GONE);
				noButton.setText("");
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("league_promotion")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_PROMOTION_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_PROMOTION_DESC);
				text.setText(String.format(headline, notification.Params.getString("old_league_name"),
						notification.Params.getString("new_league_name")));

				avatarView.setVisibility(View.GONE);

				goButton.setVisibility(View.GONE);
				noButton.setText("");
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("league_switch_obsolete")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_SWITCH_OBSOLETE_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_SWITCH_OBSOLETE_DESC);
				text.setText(String.format(headline, notification.Params.getString("old_league_name"),
						notification.Params.getString("new_league_name")));

				avatarView.setVisibility(View.GONE);

				goButton.setVisibility(View.GONE);
				noButton.setText("");
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("league_switch_obsolete_none")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_SWITCH_OBSOLETE_NONE_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_LEAGUE_SWITCH_OBSOLETE_NONE_DESC);
				text.setText(headline);

				avatarView.setVisibility(View.GONE);

				goButton.setVisibility(View.GONE);
				noButton.setText("");
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("objective_completed")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_OBJECTIVE_COMPLETED_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_OBJECTIVE_COMPLETED_DESC);
				text.setText(headline);

				avatarView.setVisibility(View.GONE);

				goButton.setVisibility(View.GONE);
				noButton.setText("");
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("achievement_completed")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_ACHIEVEMENT_COMPLETED_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_ACHIEVEMENT_COMPLETED_DESC);
				text.setText(headline);

				avatarView.setVisibility(View.GONE);

				goButton.setVisibility(View.GONE);
				noButton.setText("");
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("team_players_contracts_expire")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TEAM_PLAYERS_CONTRACTS_EXPIRE_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TEAM_PLAYERS_CONTRACTS_EXPIRE_DESC);
				text.setText(headline);

				avatarView.setVisibility(View.GONE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("player_suspended")) {
				title.setText("#" + notification.Params.getString("player_jersey_number") + " " +
						notification.Params.getString("player_first_name") + " " +
						notification.Params.getString("player_last_name"));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_PLAYER_SUSPENDED_DESC);
				text.setText(headline);

				int resId = ContextHelper.getDrawableIdFromName(mContext,
						"player" +
								notification.Params.getString("player_avatar")
										.substring(0, notification.Params.getString("player_avatar").length() - 4));
				avatarView.setImageResource(resId);
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("player_offer")) {
				title.setText("#" + notification.Params.getString("player_jersey_number") + " " +
						notification.Params.getString("player_first_name") + " " +
						notification.Params.getString("player_last_name"));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_PLAYER_OFFER);
				text.setText(headline);

				int resId = ContextHelper.getDrawableIdFromName(mContext,
						"player" + notification.Params.getString("player_avatar").substring(0,notification.Params.getString("player_avatar").length() - 4));
				avatarView.setImageResource(resId);
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("watch_player")) {
				title.setText("#" + notification.Params.getString("player_jersey_number") + " " +
						notification.Params.getString("player_first_name") + " " +
						notification.Params.getString("player_last_name"));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_WATCH_PLAYER);
				text.setText(headline);

				int resId = ContextHelper.getDrawableIdFromName(mContext,
						"player" + notification.Params.getString("player_avatar").substring(0,notification.Params.getString("player_avatar").length() - 4));
				avatarView.setImageResource(resId);
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				goButton.setVisibility(View.GONE);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("player_contract_expire")) {
				title.setText("#" + notification.Params.getString("player_jersey_number") + " " +
						notification.Params.getString("player_first_name") + " " +
						notification.Params.getString("player_last_name"));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_PLAYER_CONTRACT_EXPIRE);
				text.setText(headline);

				int resId = ContextHelper.getDrawableIdFromName(mContext,
						"player" + notification.Params.getString("player_avatar").substring(0,notification.Params.getString("player_avatar").length() - 4));
				avatarView.setImageResource(resId);
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("team_players_contracts_expire")) {
				title.setText(mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TEAM_PLAYERS_CONTRACTS_EXPIRE_TITLE));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TEAM_PLAYERS_CONTRACTS_EXPIRE_DESC);
				text.setText(headline);

				avatarView.setVisibility(View.INVISIBLE);

				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("better_player_offer")) {
				title.setText("#" + notification.Params.getString("player_jersey_number") + " " +
						notification.Params.getString("player_first_name") + " " +
						notification.Params.getString("player_last_name"));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_BETTER_PLAYER_OFFER);
				text.setText(headline);

				int resId = ContextHelper.getDrawableIdFromName(mContext,
						"player" + notification.Params.getString("player_avatar").substring(0,notification.Params.getString("player_avatar").length() - 4));
				avatarView.setImageResource(resId);
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else if (notification.Type.equals("player_free_agent")) {
				title.setText("#" + notification.Params.getString("player_jersey_number") + " " +
						notification.Params.getString("player_first_name") + " " +
						notification.Params.getString("player_last_name"));
				String headline = mContext.getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_PLAYER_FREE_AGENT);
				text.setText(headline);

				int resId = ContextHelper.getDrawableIdFromName(mContext,
						"player" + notification.Params.getString("player_avatar").substring(0,notification.Params.getString("player_avatar").length() - 4));
				avatarView.setImageResource(resId);
				avatarView.setVisibility(View.VISIBLE);

				goButton.setText("");
				noButton.setText("");
				goButton.setBackgroundResource(R.drawable.ic_pageview_black_24px);
				noButton.setBackgroundResource(R.drawable.ic_cancel_black_24px);
			} else {
				Log.d("NotificationAdapter", "Notification Type: " + notification.Type);
			}

			// Listeners are attached only after a branch finishes without throwing; the final
			// notification is captured so each row acts on its own item.
			goButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goFromList(notification);
				}
			});

			// The dismiss click goes to noFromList, which deletes or ignores depending on the
			// type.
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					noFromList(notification);
				}
			});
		} catch (JSONException e) {
			// The exception is logged and the row is still returned, so the list keeps its item
			// count even when Params is incomplete.
			Log.d("NotificationAdapter", "That didn't work...");
			e.printStackTrace();
		}

		return customView;
    }

	/**
	 * Dismiss handler. The list of types that are simply deleted is rebuilt on every click, and
	 * friendship_request is left out of it so that it goes to friendshipIgnore instead. A type in
	 * neither group does nothing.
	 */
	private void noFromList(KolNotification notification) {
		ArrayList<String> noOption = new ArrayList<>();
		noOption.add("training_completed");
		noOption.add("achievement_completed");
		noOption.add("objective_completed");
		noOption.add("friendship_accepted");
		noOption.add("friend_challenge");
		noOption.add("cancelled_challenge");
		noOption.add("user_created_training");
		noOption.add("league_assigned");
		noOption.add("league_maintenance_games");
		noOption.add("league_game_started");
		noOption.add("league_demotion");
		noOption.add("league_promotion");
		noOption.add("league_switch_obsolete");
		noOption.add("league_switch_obsolete_none");
		noOption.add("autojoined_league_queue");
		noOption.add("player_free_agent");
		noOption.add("player_offer");
		noOption.add("watch_player");
		noOption.add("player_contract_expire");
		noOption.add("better_player_offer");
		noOption.add("player_suspended");
		noOption.add("team_players_contracts_expire");
		noOption.add("item_expired");
		noOption.add("level_up");

		// contains compares by equals, so Type must match one entry exactly, including case.
		if (noOption.contains(notification.Type)) {
			// Delete comes before close, so the host removes the item before the panel goes away.
			listener.deleteNotification(notification.Notification_id);
			listener.closeNotifications();

		} else if (notification.Type.equals("friendship_request")) {
			try {
				// If user_id is missing, getInt throws before either call, so the request is
				// neither ignored nor the panel closed.
				listener.friendshipIgnore(notification.Params.getInt("user_id"), notification.Notification_id);
				listener.closeNotifications();
			} catch (JSONException e) {
				Log.d("NotifcationAdapter", "That didn't work...");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Go-button handler dispatching on Type. Player and team branches delete the notification
	 * before navigating, while user_created_training, both challenge types and league_assigned
	 * navigate without deleting. Types without a branch do nothing.
	 */
	private void goFromList(KolNotification notification) {
		try {
			if (notification.Type.equals("friendship_request")) {
				int userId = notification.Params.getInt("user_id");
				// Accepts with nomail false, then closes the panel; the request is not deleted
				// here.
				listener.friendshipAccept(userId,notification.Notification_id,false);
				listener.closeNotifications();
			} else if (notification.Type.equals("training_completed")) {
				listener.deleteNotification(notification.Notification_id);
				// deleteNotification has already run, so a missing player_id still deletes the
				// notification before the exception reaches the handler below.
				listener.togglePlayer(myTeamId,
						notification.Params.getInt("player_id"),
						true);
			} else if (notification.Type.equals("player_contract_expire")) {
				listener.deleteNotification(notification.Notification_id);
				listener.togglePlayer(myTeamId,
						notification.Params.getInt("player_id"),
						true);
			} else if (notification.Type.equals("player_free_agent")) {
				listener.deleteNotification(notification.Notification_id);
				// myTeam is false even though myTeamId is passed as the team.
				listener.togglePlayer(myTeamId,
						notification.Params.getInt("player_id"),
						false);
			} else if (notification.Type.equals("player_offer")) {
				listener.deleteNotification(notification.Notification_id);
				// The myTeam flag is true only when the player's team equals the user's team, e.g.
				// player_team_id 7 with myTeamId 7 gives true and 9 gives false.
				listener.togglePlayer(
						notification.Params.getInt("player_team_id"),
						notification.Params.getInt("player_id"),
						notification.Params.getInt("player_team_id") == myTeamId);
			} else if (notification.Type.equals("better_player_offer")) {
				listener.deleteNotification(notification.Notification_id);
				// Same team comparison as player_offer.
				listener.togglePlayer(
						notification.Params.getInt("player_team_id"),
						notification.Params.getInt("player_id"),
						notification.Params.getInt("player_team_id") == myTeamId);
			} else if (notification.Type.equals("player_suspended")) {
				listener.deleteNotification(notification.Notification_id);
				// Opens the team screen rather than the single suspended player.
				listener.showTeam();
			} else if (notification.Type.equals("team_players_contracts_expire")) {
				listener.deleteNotification(notification.Notification_id);
				listener.showTeam();
			} else if (notification.Type.equals("user_created_training")) {
				// Opens the team without deleting, so the notification stays in the list
				// afterwards.
				listener.showTeam();
			} else if (notification.Type.equals("friend_challenge")) {
				// The notification is neither deleted nor closed here; only friend_id is passed to
				// GameScene to build the scene parameters.
				listener.toggleGameScene(GameScene.buildAcceptChallengeParams(notification.Params.getInt("friend_id")));
			} else if (notification.Type.equals("cancelled_challenge")) {
				// Builds fresh challenge parameters for the same friend rather than accepting
				// parameters.
				listener.toggleGameScene(GameScene.buildChallengeParams(notification.Params.getInt("friend_id")));
			} else if (notification.Type.equals("league_assigned")) {
				try {
					// Reads league_id and league_name, then opens the leagues screen. A missing key
					// is caught here, so it never reaches the outer handler.
					int league_id = notification.Params.getInt("league_id");
					String league_name = notification.Params.getString("league_name");
					listener.showLeagues();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} catch (JSONException e) {
			// Only the branch that was running stops; calls already made on the listener, such as
			// deleteNotification, are not undone.
			Log.d("NotificationAdapter", "That didn't work...");
			e.printStackTrace();
		}
	}
}
