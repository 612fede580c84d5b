/*
 * Base for intro slides that demo with live data. On each resume it subscribes to the team lineup,
 * the player list, the strategy configuration and the strategy choice through one DataMgr gate,
 * caching each value in a field. When the gate reports a change, it sets allDataAvailable and
 * forwards the call to the subclass's onDataChanged. Subclasses implement setPlayer to take a
 * player chosen on another slide.
 */
package ca.rennevan.kickofflegends.intros.fragments;

import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Lineup;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.StrategiesConfig;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class KolIntroPlayerDemoBaseFragments extends KolIntroBaseFragment {

    protected StrategiesConfig strategiesConfig;
    private KolData.PlayersNode playersNode;
    protected ArrayList<Player> players;
    private KolData.TeamLineupNode teamLineupNode;
    protected Lineup lineup;
    private JSONObject strategies;
    protected Integer currentStrategy;
    protected Boolean allDataAvailable;

    @Override
    public void onResume() {
        super.onResume();

        DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
        // A new gate is created and added to the inherited listener list on every resume.
        dataListeners.add(gate);

        // A failure to allocate the lineup node is only printed, and that node is then never added
        // to the gate.
        try {
            teamLineupNode = kolData.allocTeamLineupNode();
            gate.add(teamLineupNode, new DataMgr.OnChanged<Lineup>() {
                @Override
                public void onDataChanged(Lineup data) {
                    lineup = data;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        playersNode = kolData.playersNode;
        gate.add(playersNode, new DataMgr.OnChanged<ArrayList<Player>>() {
            @Override
            public void onDataChanged(ArrayList<Player> data) {
                players = data;
            }
        });

        gate.add(kolData.strategiesConfigNode, new DataMgr.OnChanged<StrategiesConfig>() {
            @Override
            public void onDataChanged(StrategiesConfig data) {
                strategiesConfig = data;
            }
        });

        gate.add(kolData.strategiesNode, new DataMgr.OnChanged<JSONObject>() {
            @Override
            public void onDataChanged(JSONObject data) {
                strategies = data;
                // optInt yields 0 when the strategy key is absent or not numeric.
                currentStrategy = strategies.optInt("strategy");
            }
        });

        gate.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean data) {

                // Set before delegating, so subclass handlers see it as true; nothing here resets
                // it to false.
                allDataAvailable = true;
                KolIntroPlayerDemoBaseFragments.this.onDataChanged(data);
            }
        });
    }

    protected abstract void onDataChanged(Boolean allDataAvailable);

    protected abstract void setPlayer(int id);
}
