/*
 * Base fragment for the app's screens. On each create it takes the shared KolData singleton and
 * its request helper and opens a fresh DataMgr.ListenerSet, which onPause resets, so subclasses
 * add data listeners in onResume and lose them on every pause. Navigation and app-wide actions are
 * forwarded to the host activity, which is cast to KolMainActivity and must implement
 * TeamActionInterface, as onAttach checks. An intro activity class can be set with setIntro, and
 * checkIntro starts it only when the application reports it as not yet viewed.
 */
package ca.rennevan.kickofflegends.fragments.bases;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ca.rennevan.kickofflegends.KolApplication;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import ca.rennevan.kickofflegends.interfaces.TeamActionInterface;
import ca.rennevan.kickofflegends.intros.bases.KolGenericIntro;
import ca.rennevan.kickofflegends.intros.helpers.IntroBuilderInterface;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.DataMgr;
import ca.rennevan.kickofflegends.tools.HttpRequestHelper;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

import java.util.Locale;

public class KolBaseFragment extends Fragment {
    protected final String LD = "RenneVan";

    protected KolData kolData;
    protected HttpRequestHelper requestHelper;
    protected DataMgr.ListenerSet dataListeners;

    /**
     * Intro activity class for this screen, or null for none; onCreate resets it to null, so a
     * subclass's setIntro call only holds if made after super.onCreate.
     */
    private Class introClass;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kolData = KolData.get();
        requestHelper = kolData.requestHelper;
        // A new set each time the fragment is created; subclasses register into it in onResume and
        // onPause clears it, so listeners live only while the screen is resumed.
        dataListeners = new DataMgr.ListenerSet();
        introClass = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Starts the intro only when one is set and the application has not recorded it as viewed.
     */
    public void checkIntro() {
        if(introClass != null && !wasIntroViewed(introClass)) {
            viewIntro(introClass);
        }
    }

    protected Locale getLocale() {
        return getActivity().getResources().getConfiguration().locale;
    }

    public void initFragment(Fragment n_fragment) {
        KolMainActivity act = (KolMainActivity) getActivity();
        act.initFragment(n_fragment);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Fails fast at attach time, so while attached getTeamActionListener returns null only
        // once the fragment has no activity.
        if(!(ctx instanceof TeamActionInterface)) throw new RuntimeException(ctx.toString() + " must implement TeamActionInterface");
    }

    protected TeamActionInterface getTeamActionListener() {
        if(getActivity() instanceof TeamActionInterface) {
            return (TeamActionInterface) getActivity();
        } else {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Listeners are dropped before the base pause so no data callback reaches a paused screen.
        dataListeners.reset();
        super.onPause();
    }

    public void setStatus(String i_page) {
        KolApplication.getInstance().setStatus(i_page);
    }

    public void popStatus() {
        KolApplication.getInstance().popStatus();
    }

    public void setIntro(Class i_intro) {
        introClass = i_intro;
    }

    public boolean wasIntroViewed(Class intro) {
        return KolApplication.getInstance().wasIntroViewed(intro);
    }

    /**
     * Intro classes implementing IntroBuilderInterface are launched through KolGenericIntro's
     * intent; any other class is started directly as an activity.
     */
    public void viewIntro(Class intro) {

        Intent intentIntro = null;
        if(IntroBuilderInterface.class.isAssignableFrom(intro)) {
            intentIntro = KolGenericIntro.getIntent(getActivity(), intro);
        } else {
            intentIntro = new Intent(getActivity().getBaseContext(), intro);
        }
        startActivity(intentIntro);
    }

    /**
     * Returns whether an intro was started; unlike checkIntro it ignores the viewed state.
     */
    public boolean viewIntro() {
        if(introClass != null) {
            viewIntro(introClass);
            return true;
        } else {
            return false;
        }
    }

    public void toggleGameScene(Bundle argsToPass)
    {
        KolMainActivity act = (KolMainActivity) getActivity();
        act.toggleGameScene(argsToPass);
    }

    public void replenishGames()
    {
        KolMainActivity act = (KolMainActivity) getActivity();
        act.replenishGames();
    }

    public void showPlayer(int myTeamId, int teamId, String teamName, int[] playerIds, int playerIndex, boolean[] myPlayers) {
        // Callers pass (myTeamId, the player's team id, ...): the pager takes the player's team first.
        Fragment pagerFragment = PlayerPagerFragment.newInstance(teamId, myTeamId, teamName, playerIds, playerIndex, myPlayers, null);

        // Replaces the whole main container and pushes the step under the back-stack name
        // "TeamFragment", so Back returns to the calling screen; the pager gets no initial tab.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, pagerFragment);
        fragmentTransaction.addToBackStack("TeamFragment");
        fragmentTransaction.commit();
    }

    public void showTeam(int myUserId, int selectedTeamId, int playerId) {
        // Same container swap and back-stack entry as showPlayer.
        Fragment teamFragment = TeamFragment.newInstance(myUserId, selectedTeamId, playerId);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, teamFragment);
        fragmentTransaction.addToBackStack("TeamFragment");
        fragmentTransaction.commit();
    }

    protected void chat(Integer eventId )
    {
        ((KolMainActivity)getActivity()).openChat(eventId);
    }
    protected void friendshipRequest(Integer eventId )
    {
        ((KolMainActivity)getActivity()).friendshipRequest(eventId);
    }

    protected void showFacebookInvites() {
        ((KolMainActivity) getActivity()).showFacebookInvites();
    }

    /**
     * Analytics tracker taken from the application's default, shared by all screens.
     */
    protected KolAnalyticsTrackers.KolTracker getAppTracker() {
        return KolApplication.getInstance().getDefaultTracker();
    }
}
