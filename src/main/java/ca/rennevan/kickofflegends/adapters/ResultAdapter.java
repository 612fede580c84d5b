/*
 * Binds each MatchResult to a result row: names, avatars, score, scorer lists, optional match
 * statistics, a status or date label, a league marker and a win, loss or draw background chosen
 * for myTeamId. Clicks are passed outward: team blocks go through callTeamAction to
 * TeamActionInterface, while scorer lists and the watch icon go to ActionInterface when one was
 * supplied. The row views watch, scorers and stats are kept in fields that each getView call
 * overwrites, and calcPeriod must run after watch is assigned there because it sets that icon's
 * visibility. Statistic bars are sized by layout weight through setViewWeight.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.util.List;

public class ResultAdapter extends ArrayAdapter<MatchResult> {

    private TeamActionInterface teamAction;
    private ActionInterface otherAction;
    private Context mContext;
    /**
     * myTeamId is the viewer's team. It picks the win, loss or draw colouring, marks scorers as
     * own players and is never offered team actions. curTeamId is used only to suppress team
     * actions as well.
     */
    private int myTeamId;
    private int curTeamId;
    private String gameDomain;
    /**
     * When false, the statistic texts are not set and both detail panels are hidden.
     */
    private boolean showDetails;
    /**
     * These fields are overwritten by every getView call, so they point at the views of the row
     * bound last; toggleStats and toggleGoals act on those.
     */
    private LinearLayout scorers, stats;
    private IconTextView watch;

    /**
     * Implemented by the host screen. showPlayer receives the viewer's team id, the scoring team,
     * one player id per goal, a side value (this adapter always passes 0) and an ownership array
     * of the same length.
     */
    public interface ActionInterface {
        void showPlayer(int currentID, int teamId, String teamname, int[] playerIds, int side, boolean[] ownTeam);
        void toggleGameScene(Bundle args);
    }

    public ResultAdapter(Context context, int teamId, int curTeamId, boolean showDetails, List<MatchResult> resultList, TeamActionInterface teamAction, ActionInterface otherAction) {
        super(context, 0, resultList);
        KolData kolData = KolData.get();
        // The domain is read once here and reused for every relative avatar path.
        gameDomain = kolData.getGameDomain();
        mContext = context;
        this.teamAction = teamAction;
        this.otherAction = otherAction;
        myTeamId = teamId;
        this.curTeamId = curTeamId;
        this.showDetails = showDetails;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final MatchResult matchInfo = getItem(position);
        View result = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            result=inflater.inflate(R.layout.resultrow, parent, false);
        }

        TextView matchDate = (TextView) result.findViewById(R.id.matchDate);
        TextView homeName = (TextView) result.findViewById(R.id.matchHomeName);
        AvatarView homeimage = (AvatarView) result.findViewById(R.id.homeImage);
        AvatarView awayimage = (AvatarView) result.findViewById(R.id.awayImage);
        TextView homeTeam = (TextView) result.findViewById(R.id.matchHomeTeam);
        TextView matchResult = (TextView) result.findViewById(R.id.matchResult);
        TextView awayName = (TextView) result.findViewById(R.id.matchAwayName);
        TextView awayTeam = (TextView) result.findViewById(R.id.matchAwayTeam);
        TextView awayCorners = (TextView) result.findViewById(R.id.awayCorners);
        TextView homeCorners = (TextView) result.findViewById(R.id.homeCorners);
        TextView awayFouls = (TextView) result.findViewById(R.id.awayFouls);
        TextView homeFouls = (TextView) result.findViewById(R.id.homeFouls);
        TextView awayTackles = (TextView) result.findViewById(R.id.awayTackles);
        TextView homeTackles = (TextView) result.findViewById(R.id.homeTackles);
        TextView awayPossession = (TextView) result.findViewById(R.id.awayPossession);
        TextView homePossession = (TextView) result.findViewById(R.id.homePossession);
        TextView awayShotsOnTarget = (TextView) result.findViewById(R.id.awayShotsOnTarget);
        TextView homeShotsOnTarget = (TextView) result.findViewById(R.id.homeShotsOnTarget);
        TextView awayShotsOffTarget = (TextView) result.findViewById(R.id.awayShotsOffTarget);
        TextView homeShotsOffTarget = (TextView) result.findViewById(R.id.homeShotsOffTarget);
        TextView homeScorers = (TextView) result.findViewById(R.id.homeScorers);
        TextView awayScorers = (TextView) result.findViewById(R.id.awayScorers);

        LinearLayout hometeam = (LinearLayout) result.findViewById(R.id.homeTeam);
        LinearLayout awayteam = (LinearLayout) result.findViewById(R.id.awayTeam);
        Button showStats = (Button) result.findViewById(R.id.statsBt);
        Button showGoals = (Button) result.findViewById(R.id.goalsBt);
        watch = (IconTextView) result.findViewById(R.id.watch);
        IconTextView isLeague = (IconTextView) result.findViewById(R.id.leagueMatch);
        LinearLayout switcher = (LinearLayout) result.findViewById(R.id.switcher);
        scorers = (LinearLayout) result.findViewById(R.id.goalScorers);
        stats = (LinearLayout) result.findViewById(R.id.matchStats);

        switcher.setVisibility(View.GONE);
        // Listeners are replaced on every bind, so a recycled row does not keep the previous
        // match's handlers for these views.
        showStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStats();
            }
        });
        showGoals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGoals();
            }
        });

        hometeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bot teams are filtered here by Role, and again in callTeamAction by isBot.
                if (!matchInfo.Hometeam.Role.equals("bot")) {
                    callTeamAction(matchInfo.Hometeam);
                }
            }
        });

        awayteam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!matchInfo.Awayteam.Role.equals("bot")) {
                    callTeamAction(matchInfo.Awayteam);
                }
            }
        });

        watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watchGame(matchInfo.Id);
            }
        });

        // For example, status "period_1" shows the first-half label with the watch icon visible,
        // while a null status shows the formatted date and removes the icon.
        matchDate.setText(calcPeriod(matchInfo));
        // Same avatar rule as the rank list: "http" values are full URLs, anything else is
        // prefixed with gameDomain and "/".
        if (matchInfo.Hometeam.Avatar.startsWith("http")) {
            homeimage.setAvatarUri(matchInfo.Hometeam.Avatar);
        } else {
            homeimage.setAvatarUri(gameDomain + "/" + matchInfo.Hometeam.Avatar);
        }
        if (matchInfo.Awayteam.Avatar.startsWith("http")) {
            awayimage.setAvatarUri(matchInfo.Awayteam.Avatar);
        } else {
            awayimage.setAvatarUri(gameDomain + "/" + matchInfo.Awayteam.Avatar);
        }

        homeName.setText(matchInfo.Hometeam.Firstname + " " + matchInfo.Hometeam.Lastname);
        homeTeam.setText(matchInfo.Hometeam.Teamname);
        awayName.setText(matchInfo.Awayteam.Firstname + " " + matchInfo.Awayteam.Lastname);
        awayTeam.setText(matchInfo.Awayteam.Teamname);
        matchResult.setText(matchInfo.Homescore + " - " + matchInfo.Awayscore);
        homeScorers.setText(matchInfo.getStrignifiedHomeGoals());
        // Scorer taps are wired only when an ActionInterface exists, because showScorers calls it
        // without a null check.
        if (otherAction != null) {
            homeScorers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScorers(matchInfo.Hometeam.Teamid, matchInfo.Hometeam.Teamname, matchInfo.Homegoals);
                }
            });
        }
        awayScorers.setText(matchInfo.getStrignifiedAwayGoals());
        if (otherAction != null) {
            awayScorers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScorers(matchInfo.Awayteam.Teamid, matchInfo.Awayteam.Teamname, matchInfo.Awaygoals);
                }
            });
        }

        // Counts get +1 before becoming weights so that a zero still takes some width: 3 corners
        // against 0 gives weights 4 and 1. Possession is used as it is, so 60% against 40% gives
        // weights 60 and 40. Shot counts are shown as text only.
        if (showDetails) {
            awayCorners.setText(matchInfo.Awaycorners.toString());
            setViewWeight(awayCorners, matchInfo.Awaycorners + 1);
            homeCorners.setText(matchInfo.Homecorners.toString());
            setViewWeight(homeCorners, matchInfo.Homecorners + 1);
            awayFouls.setText(matchInfo.Awayfouls.toString());
            setViewWeight(awayFouls, matchInfo.Awayfouls + 1);
            homeFouls.setText(matchInfo.Homefouls.toString());
            setViewWeight(homeFouls, matchInfo.Homefouls + 1);
            awayTackles.setText(matchInfo.Awaytackle.toString());
            setViewWeight(awayTackles, matchInfo.Awaytackle + 1);
            homeTackles.setText(matchInfo.Hometackle.toString());
            setViewWeight(homeTackles, matchInfo.Hometackle + 1);
            awayPossession.setText(matchInfo.Awaypossession + "%");
            setViewWeight(awayPossession, matchInfo.Awaypossession);
            homePossession.setText(matchInfo.Homepossession + "%");
            setViewWeight(homePossession, matchInfo.Homepossession);
            awayShotsOnTarget.setText(matchInfo.Awayontarget.toString());
            homeShotsOnTarget.setText(matchInfo.Homeontarget.toString());
            awayShotsOffTarget.setText(matchInfo.Awayofftarget.toString());
            homeShotsOffTarget.setText(matchInfo.Homeofftarget.toString());

            scorers.setVisibility(View.VISIBLE);
            stats.setVisibility(View.VISIBLE);
        } else {
            scorers.setVisibility(View.GONE);
            stats.setVisibility(View.GONE);
        }
        // setBackground needs API 16, so older devices keep the layout's default box. getWin
        // returns a code relative to myTeamId; any code not listed leaves the current background,
        // which on a recycled row is the previous match's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LinearLayout matchbox = (LinearLayout) result.findViewById(R.id.match);
            switch (matchInfo.getWin(myTeamId)) {
                case "HW":
                case "AW":
                    matchbox.setBackground(ContextCompat.getDrawable(mContext, R.drawable.win_box));
                    break;
                case "HL":
                case "AL":
                    matchbox.setBackground(ContextCompat.getDrawable(mContext, R.drawable.loss_box));
                    break;
                case "HD":
                case "AD":
                case "0":
                    matchbox.setBackground(ContextCompat.getDrawable(mContext, R.drawable.draw_box));
                    break;
            }
        }
        // A non-zero Leagueid marks a league match. INVISIBLE rather than GONE keeps the icon's
        // space in the layout.
        if (matchInfo.Leagueid != 0) {
            isLeague.setVisibility(View.VISIBLE);
        } else {
            isLeague.setVisibility(View.INVISIBLE);
        }

        return result;
    }

    /**
     * Maps the match Status to the text shown in the date slot and, as a side effect, sets the
     * watch icon. It is visible for opening, period_1, end_period and period_2, INVISIBLE for
     * to_play and end_game, and GONE when Status is null. An unknown status returns "??" and
     * leaves the icon as it was.
     */
    private String calcPeriod(final MatchResult matchInfo) {
        if (matchInfo.Status == null) {
            watch.setVisibility(View.GONE);
            return matchInfo.getDateFmt();
        }
        switch (matchInfo.Status) {
            case "opening":
                watch.setVisibility(View.VISIBLE);
                return mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_PRE_MATCH);
            case "period_1":
                watch.setVisibility(View.VISIBLE);
                return mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_FIRST_HALF);
            case "end_period":
                watch.setVisibility(View.VISIBLE);
                return mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_HALF_TIME);
            case "period_2":
                watch.setVisibility(View.VISIBLE);
                return mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_SECOND_TIME);
            case "to_play":
                watch.setVisibility(View.INVISIBLE);
                return mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_TO_COME);
            case "end_game":
                watch.setVisibility(View.INVISIBLE);
                // An end_game match shows the full-time label only if isEnded agrees; otherwise it
                // falls back to the date.
                if (matchInfo.isEnded()) {
                    return mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_GAMESONLINE_FULL_TIME);
                }
                return matchInfo.getDateFmt();
            default:
                return "??";
        }
    }

    /**
     * Builds parallel arrays with one entry per goal, so a player who scored twice appears twice.
     * Every ownership entry holds the same value, true only when the scoring team is myTeamId. An
     * empty goal list passes empty arrays.
     */
    private void showScorers(int teamId, String teamname, ArrayList<MatchResult.GoalInfo> scorers) {
        int count = scorers.size();
        int[] ids = new int[count];
        boolean[] ownership = new boolean[count];
        for (int i=0; i < count ; i++) {
            ids[i] = scorers.get(i).playerId;
            ownership[i] = teamId == myTeamId;
        }
        otherAction.showPlayer(myTeamId, teamId, teamname, ids, 0, ownership);
    }

    private void toggleStats() {
        scorers.setVisibility(View.GONE);
        stats.setVisibility(View.GONE);
    }

    private void toggleGoals() {
        scorers.setVisibility(View.GONE);
        stats.setVisibility(View.GONE);
    }

    /**
     * Without an ActionInterface the tap is only logged, so the watch icon does nothing.
     */
    private void watchGame(Integer gameId) {
        if (otherAction != null) {
            otherAction.toggleGameScene(GameScene.buildWatchParams(gameId));
        } else {
            Log.i("RA", "other action is null!");
        }
    }

    /**
     * Team actions are skipped for the viewer's team, for curTeamId and for bots.
     */
    private void callTeamAction(Team team) {
        if (team.Teamid != myTeamId && team.Teamid != curTeamId && !team.isBot()) {
            teamAction.teamActions(team);
        }
    }

    /**
     * A width of 0 lets the weight alone decide the view's share of its row. The cast requires the
     * view's parent to be a LinearLayout.
     */
    private void setViewWeight(View v, int weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
        params.width = 0;
        params.weight = weight;
        v.setLayoutParams(params);
    }
}
