/*
 * Shows the star-player shop list by giving list handling to a PlayerListDelegate and supplying it
 * with an adapter and a data node. onCreate reads the team id and builds the delegate, and
 * onCreateView lets the delegate bind to the inflated layout. onResume allocates a fresh
 * star-player node before calling delegate.onResume, and allocPlayersNode always returns that
 * node. A listener on the user's data pushes the star and million balances into the adapter, and a
 * buy from the adapter sends the purchase against the same node.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.StarPlayerListAdapter;
import ca.rennevan.kickofflegends.delegates.PlayerListDelegate;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;
import ca.rennevan.kickofflegends.models.StarPlayer;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.List;
import java.util.Set;

public class StarPlayerListFragment extends KolBaseFragment
  implements PlayerListDelegate.Parent<StarPlayer, PlayerListDelegate.Adapter<StarPlayer>, KolData.StarPlayersNode> {


  private static final String MY_TEAM_ID = "my_team_id";

  public static Bundle buildParams(int myTeamId) {
    // Passes -1 as the match id; the two-argument form writes only the team id into the bundle.
    return buildParams(myTeamId, -1);
  }

  public static Bundle buildParams(int myTeamId, int matchId) {
    Bundle args = new Bundle();
    args.putInt(MY_TEAM_ID, myTeamId);
    return args;
  }

  private int myTeamId;
  private PlayerListDelegate<StarPlayer, KolData.StarPlayersNode> delegate;
  private KolData.StarPlayersNode starPlayersNode;

  public static StarPlayerListFragment newInstance(int myTeamId, int matchId) {
    StarPlayerListFragment fragment = new StarPlayerListFragment();
    fragment.setArguments(buildParams(myTeamId, matchId));
    return fragment;
  }

  // ------------------------------------------------------------------
  // LIFECYCLE & STATECHART

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments must be set, as newInstance does, or getArguments() returns null and this line
    // throws.
    myTeamId = getArguments().getInt(MY_TEAM_ID);
    delegate = new PlayerListDelegate<StarPlayer, KolData.StarPlayersNode>(this, myTeamId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    ViewGroup rootView =
        (ViewGroup) inflater.inflate(R.layout.fragment_star_player_list, container, false);
    delegate.onCreateView(getActivity(), rootView);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    setStatus("star_players");
    getAppTracker().sendScreenName("StarPlayers");

    // A new node is taken on every resume, before delegate.onResume, so the delegate and later buy
    // calls work with the current one.
    starPlayersNode = kolData.allocStarPlayerNode();

    delegate.onResume();

    // The cast holds only if the delegate's adapter came from allocAdapter; getMyStars is parsed
    // as an int, so a non-numeric value throws NumberFormatException.
    dataListeners.add(kolData.me.addListener(new DataMgr.OnChanged<KolData.Me>() {
      @Override
      public void onDataChanged(KolData.Me data) {
        ((StarPlayerListAdapter) delegate.getAdapter()).setAssets(
            Integer.parseInt(data.getMyStars()),
            data.getMyMillions());
      }
    }));
  }

  @Override
  public void onPause() {
    delegate.onPause();
    super.onPause();
  }

  // ------------------------------------------------------------------
  // CONTROLLER METHODS

  @Override
  public void onItemSelected(PlayerListDelegate.Adapter<StarPlayer> adapter, int index) { }

  @Override
  public StarPlayerListAdapter allocAdapter(
      Context context, List<StarPlayer> players, int teamId) {
    return new StarPlayerListAdapter(getActivity(), new StarPlayerListAdapter.Listener() {
      @Override
      public void buyStarPlayer(int playerId) {
        // Each buy goes to kolData with starPlayersNode and is then logged as a BuyPlayer action,
        // with the player id as label and value 0.
        kolData.buyStarPlayer(playerId, starPlayersNode);
        getAppTracker().sendAction("StarPlayerAction", "BuyPlayer", String.valueOf(playerId), 0);
      }
    });
  }

  @Override
  public KolData.StarPlayersNode allocPlayersNode(Set<PlayerFilterCondition> curConditions,
                                          Integer limit, String orderField, Boolean orderAscending) {
    // Filters, limit, order and direction are ignored. The same node from onResume is always
    // returned.
    return starPlayersNode;
  }

  @Override
  public void refreshPlayersNodeOnConditionsChanged(
      KolData.StarPlayersNode playersNode,
      Set<PlayerFilterCondition> curConditions,
      Integer limit,
      String orderField,
      Boolean orderAscending) { }
}
