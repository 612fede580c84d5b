/*
 * Shows the player's stats in a footer bar and drives its single play button. On resume it
 * subscribes to the me node, and each me update does two things in order: it fills the stat views
 * and caches the game count, team id and millions, then it replaces the live-matches subscription.
 * Each live-matches update asks KolSocketIo whether the game scene can be entered. When entry is
 * allowed, the button becomes resume or play, unless no games are left; in that case the refill
 * handler that updateMyInfo set stays in place. All subscriptions are held in the inherited
 * dataListeners.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.extensions.KolSocketIo;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.tools.DataMgr;

import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

import org.json.JSONException;

public class MainFooterFragment extends KolBaseFragment {

    /**
     * Overwritten by every me update before the live-matches listener is registered, so canEnter
     * reads the current count.
     */
    private int gameCount = 1;
    private int id = 0;
    /**
     * Millions from the latest me update; the refill button is enabled only when this is at least
     * 15.
     */
    private Integer millions = 0;

    /**
     * Latest me snapshot; updateMatchButton calls amIplaying on it, and it is always set before
     * any live-matches listener exists because updateMyInfo runs first.
     */
    private KolData.Me me;
    /**
     * Handle of the current live-matches subscription, kept so the next me update can reset it
     * before registering a new one; null until the first update.
     */
    private DataMgr.ListenerHandler liveMatchesListener;

    private View rootView;

    public MainFooterFragment() {
    }

    public static MainFooterFragment newInstance() {
        return new MainFooterFragment();
    }

    /**
     * Only the essential part of the initialization (ie. only long process should be handled in OnResume)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registers the icon fonts that render the {fa-...} and {md-...} tokens written into the
        // IconTextViews in updateMyInfo.
        com.joanzapata.iconify.Iconify.with(new FontAwesomeModule())
                .with(new MaterialModule());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Not attached to the container here; the view is kept because every later listener looks
        // up its widgets through rootView.
        rootView = inflater.inflate(R.layout.fragment_main_footer, container, false);

        return rootView;
    }

    /**
     * Where we init and build all our temporary data and listeners.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Starting a chain of event so that we have the proper order with proper relations

        dataListeners.add(kolData.me.addListener(new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(final KolData.Me data) {
                // Info is applied first so me and gameCount are in place before any live-match
                // callback reads them.
                updateMyInfo(data);
                getLiveMatches();
            }
        }));
    }

    private void getLiveMatches() {
        // Looked up once per me update and captured by the listener for the detached branch below.
        final Button playGameBt = (Button) rootView.findViewById(R.id.playGameBt);

        // Each me update replaces the live-matches listener of the previous one.
        dataListeners.reset(liveMatchesListener);
        // The returned handle goes both into the field, for the next reset, and into
        // dataListeners.
        liveMatchesListener = kolData.liveMatchesNode.addListener(new DataMgr.OnChanged<ArrayList<MatchResult>>() {

            @Override
            public void onDataChanged(final ArrayList<MatchResult> matches) {

                final FragmentActivity activity = getActivity();
                // updateMatchButton calls getString, which needs an attached fragment; otherwise
                // the button is simply enabled to open the game scene without the socket access
                // check.
                if (isAdded() && activity != null) {
                    updateMatchButton(matches);
                } else {
                    playGameBt.setEnabled(true);
                    playGameBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleGameScene(null);
                        }
                    });
                }
            }
        });
        dataListeners.add(liveMatchesListener);
    }

    private void updateMyInfo(final KolData.Me data) {
        me = data;

        final IconTextView gamesCount = (IconTextView) rootView.findViewById(R.id.gamesCount);
        final IconTextView starCount = (IconTextView) rootView.findViewById(R.id.starCount);
        final TextView millions = (TextView) rootView.findViewById(R.id.millions);
        final TextView team_average = (TextView) rootView.findViewById(R.id.team_average);
        final TextView level = (TextView) rootView.findViewById(R.id.level);
        final TextView payroll = (TextView) rootView.findViewById(R.id.payroll);
        final Button button = (Button) rootView.findViewById(R.id.playGameBt);

        // These cached values feed the canEnter check in updateMatchButton and the refill
        // enablement below.
        gameCount = data.getMyGameCount();
        id = data.getMyTeamId();
        this.millions = data.getMyMillions();

        // With 3 games left and a maximum of 5 this shows the ball icon followed by "3/5".
        gamesCount.setText("{fa-futbol-o} " + String.format("%d/%d", gameCount, data.getMyMaxGameCount()));
        starCount.setText("{md-stars} " + data.getMyStars().toString());
        team_average.setText("{md-people} " + data.getMyTeamAverage());
        millions.setText(data.getMyMillions().toString());
        level.setText(data.getMyLevel().toString());
        // getMyTeamPayroll can throw JSONException; it is caught and logged, and the payroll text
        // is then left as it was.
        try {
            // A payroll of 51 is drawn in the loss color, while 50 keeps the default; no branch
            // sets the color back when a later update is lower.
            if (data.getMyTeamPayroll() > 50) {
                payroll.setTextColor(getResources().getColor(R.color.loss));
            }
            payroll.setText(data.getMyTeamPayroll().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the zero case rewires the button here; any other count leaves its text and handler
        // to updateMatchButton.
        if (gameCount == 0) {
            button.setText(getString(R.string.PARTIALS_DIALOG_REPLENISH_GAMES_COUNT_TITLE));
            // For example, 14 millions leaves the refill button disabled and 15 enables it.
            button.setEnabled(this.millions >= 15);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    replenishGames();
                }
            });
        }
    }

    private void updateMatchButton(final ArrayList<MatchResult> data) {
        final Button playGameBt = (Button) rootView.findViewById(R.id.playGameBt);
        // Both strings are resolved now, while the fragment is known to be attached, because the
        // socket callback may run later.
        final String resumeGameText = getString(R.string.TEMPLATE_BOTTOM_BAR_RESUME_GAME);
        final String playGameText = getString(R.string.TEMPLATE_BOTTOM_BAR_PLAY_GAME);
        // The access test is asynchronous; canEnter rewires the button, and cantEnter leaves it as
        // it was.
        KolSocketIo.getInstance().testGameSceneAccess(new KolSocketIo.TestGameSceneAccessListener() {
            @Override
            public void canEnter() {
                // With no game left the button stays the refill one.
                if (gameCount == 0) {
                    return;
                }
                // amIplaying is checked against the live-match list from this update to choose
                // between the resume and play text.
                String buttonText = me.amIplaying(data) ? resumeGameText : playGameText;
                playGameBt.setText(buttonText);
                playGameBt.setEnabled(true);
                playGameBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        toggleGameScene(null);
                    }
                });
            }

            public void cantEnter(final String reason) {
            }
        });
    }

}
