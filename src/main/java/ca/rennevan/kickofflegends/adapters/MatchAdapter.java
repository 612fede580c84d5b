/*
 * Shows a team's fixtures and results, one row per match, seen from one team's side: the current
 * team, or this user's team when the current id is -1. Each row shows the opponent's logo, owner
 * and name, whether the match was at home or away, the score and a win/draw/loss icon. An upcoming
 * match replaces the date with a play button that hands league game parameters to the
 * ActionInterface. Tapping the opponent passes it to the TeamActionInterface unless it is the
 * user's team, the current team or a bot. Row views are reused through a ViewHolder stored in each
 * view's tag.
 */
package ca.rennevan.kickofflegends.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.interfaces.TeamActionInterface;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.models.Team;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class MatchAdapter extends ArrayAdapter<MatchResult> {

    /**
     * Callback used to open the game scene for the next match with the parameters built here.
     */
    public interface ActionInterface {
        void toggleGameScene(Bundle gameParams);
    }

    Activity activity;
    public ArrayList<MatchResult> matchList;
    private TeamActionInterface listener;
    private ActionInterface otherAction;
    private KolData kolData;
    private int myTeamId,curTeamId;

    /**
     * Caches the row's child views so a recycled row needs no further findViewById lookups.
     */
    private class ViewHolder {
        TextView when;
        TextView where;
        AvatarView teamLogo;
        TextView owner;
        TextView teamName;
        LinearLayout teamBt;
        ImageView resultIndicator;
        TextView matchResult;
        TextView streak;
        Button playbt;
        IconTextView leagueCup;
    }

    public MatchAdapter(Activity act,
                        int myTeamId,
                        int curTeamId,
                        ArrayList<MatchResult> matchList,
                        TeamActionInterface listener,
                        ActionInterface otherAction) {
        super(act, 0, matchList);
        this.activity = act;
        this.matchList = matchList;
        this.listener = listener;
        this.otherAction = otherAction;
        this.myTeamId = myTeamId;
        this.curTeamId = curTeamId;
        // Game domain source used to turn relative avatar paths into full addresses.
        this.kolData = KolData.get();
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder viewHolder = null;
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.matchlist_row, null);
            viewHolder = new ViewHolder();
            viewHolder.when = (TextView) view.findViewById(R.id.when);
            viewHolder.where = (TextView) view.findViewById(R.id.where);
            viewHolder.teamLogo = (AvatarView) view.findViewById(R.id.teamLogo);
            viewHolder.owner = (TextView) view.findViewById(R.id.owner);
            viewHolder.teamName = (TextView) view.findViewById(R.id.team);
            viewHolder.teamBt = (LinearLayout) view.findViewById(R.id.teamBtInMatch);
            viewHolder.resultIndicator = (ImageView) view.findViewById(R.id.resultIndicator);
            viewHolder.matchResult = (TextView) view.findViewById(R.id.result);
            viewHolder.streak = (TextView) view.findViewById(R.id.streak);
            viewHolder.playbt = view.findViewById(R.id.playBt);
            viewHolder.leagueCup = view.findViewById(R.id.leagueCup);
            // The holder is kept in the view's tag so the else branch can recover it when the row
            // is recycled.
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        final MatchResult item = matchList.get(position);
        // Result code from the viewing team's side: the first letter is home or away, the second
        // win, loss or draw; e.g. with curTeamId -1 and myTeamId 5, "AL" means team 5 lost away.
        final String result = item.getWin(curTeamId == -1 ? myTeamId : curTeamId);
        String when = item.getDateFmt();
        if (!item.isNextGame()) {
            viewHolder.when.setText(when);
            viewHolder.when.setVisibility(View.VISIBLE);
            viewHolder.playbt.setVisibility(View.GONE);
        } else {
            viewHolder.when.setVisibility(View.GONE);
            viewHolder.playbt.setVisibility(View.VISIBLE);
            // The listener is set again on every bind because recycled rows would otherwise start
            // a different match.
            viewHolder.playbt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playMatch(item.Id);
                }
            });
        }

        if(item.Leagueid != 0) {
            viewHolder.leagueCup.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the cup icon's space so rows line up with or without a league match.
            viewHolder.leagueCup.setVisibility(View.INVISIBLE);
        }

        // At home the opponent is the away team, so its logo, owner and name are shown; the
        // default case covers "HW".
        if (result.equals("HW") || result.equals("HL") || result.equals("HD")) {
            viewHolder.where.setText("H");
            // Avatars starting with "http" are used as given; others are relative to the game
            // domain.
            if (item.Awayteam.Avatar.startsWith("http")) {
                viewHolder.teamLogo.setAvatarUri(item.Awayteam.Avatar);
            } else {
                viewHolder.teamLogo.setAvatarUri(kolData.getGameDomain() + "/" + item.Awayteam.Avatar);
            }
            switch (result) {
                case "HD":
                    viewHolder.resultIndicator.setImageResource(R.drawable.matchdraw);
                    break;
                case "HL":
                    viewHolder.resultIndicator.setImageResource(R.drawable.matchlost);
                    break;
                default:
                    viewHolder.resultIndicator.setImageResource(R.drawable.matchwon);
                    break;
            }
            viewHolder.owner.setText(item.Awayteam.Firstname + " " + item.Awayteam.Lastname);
            viewHolder.teamName.setText(item.Awayteam.Teamname);
            viewHolder.teamBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    teamAction(item.Awayteam);
                }
            });
            // The score is always home first, whichever side the viewing team played on.
            viewHolder.matchResult.setText(item.Homescore + " - " + item.Awayscore);
            viewHolder.streak.setText("");
        } else if (result.equals("AW") || result.equals("AL") || result.equals("AD")) {
            viewHolder.where.setText("A");
            if (item.Hometeam.Avatar.startsWith("http")) {
                viewHolder.teamLogo.setAvatarUri(item.Hometeam.Avatar);
            } else {
                viewHolder.teamLogo.setAvatarUri(kolData.getGameDomain() + "/" + item.Hometeam.Avatar);
            }
            switch (result) {
                case "AD":
                    viewHolder.resultIndicator.setImageResource(R.drawable.matchdraw);
                    break;
                case "AL":
                    viewHolder.resultIndicator.setImageResource(R.drawable.matchlost);
                    break;
                default:
                    viewHolder.resultIndicator.setImageResource(R.drawable.matchwon);
                    break;
            }
            viewHolder.owner.setText(item.Hometeam.Firstname + " " + item.Hometeam.Lastname);
            viewHolder.teamName.setText(item.Hometeam.Teamname);
            viewHolder.teamBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    teamAction(item.Hometeam);
                }
            });
            viewHolder.matchResult.setText(item.Homescore + " - " + item.Awayscore);
            viewHolder.streak.setText("");
        }
        return view;
    }

    /**
     * Opens team actions only for other human teams; the user's team, the current team and bots
     * ignore the tap.
     */
    private void teamAction(Team team) {
        if (team.Teamid != myTeamId && team.Teamid != curTeamId && !team.isBot()) {
            listener.teamActions(team);
        }
    }

    /**
     * Builds league game parameters for the match id and asks the host to show the game scene.
     */
    private void playMatch(int matchId) {
        otherAction.toggleGameScene(GameScene.buildLeagueGameParams(matchId));
    }
}
