/*
 * Shows and edits a team's match strategies as eight radio groups backed by one JSONObject. On
 * each resume it subscribes to the strategies config and strategies data nodes through a DataMgr
 * gate. Those node callbacks only cache the data, and the gate's own callback redraws the groups.
 * Drawing checks, in each group, the child whose index equals the stored integer, and only then
 * attaches this fragment as the groups' change listener. Each later change rewrites the matching
 * key in the shared JSON object and sends the whole object to kolData for the team id read from
 * the arguments.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.fragments.dialogs.StrategiesHelp;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.StrategiesConfig;
import ca.rennevan.kickofflegends.tools.DataMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single OnCheckedChangeListener for all eight groups, telling them apart by the
 * group's view id.
 */
public class TeamStrategiesFragment extends KolBaseFragment
        implements RadioGroup.OnCheckedChangeListener {
    /**
     * Bundle key under which buildParams stores the team id and onCreate reads it back.
     */
    private static final String MY_TEAM_ID = "my_team_id";

    private int myTeamId;

    private View rootView;
    private KolData.TeamLineupNode teamLineupNode;
    private StrategiesConfig strategiesConfig;
    /**
     * Maps a strategy name to an integer choice, such as "shooting" to 1. It is null until the
     * strategies node first delivers data, and onCheckedChanged edits this same object in place
     * before saving it.
     */
    private JSONObject strategies;

    public TeamStrategiesFragment() {}

    /**
     * Packs the team id into a fresh Bundle so that a recreated fragment can read it back from its
     * arguments.
     */
    public static Bundle buildParams(int teamId) {
        Bundle params = new Bundle();
        params.putInt(MY_TEAM_ID, teamId);
        return params;
    }

    public static TeamStrategiesFragment newInstance(int teamId) {
        TeamStrategiesFragment fragment = new TeamStrategiesFragment();
        fragment.setArguments(buildParams(teamId));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when arguments were set, as newInstance does; a fragment
        // made with the bare constructor and no arguments fails here.
        myTeamId = getArguments().getInt(MY_TEAM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The view is kept so that updateStrategiesView can look up the groups.
        rootView = inflater.inflate(R.layout.fragment_team_strategies, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new gate is made on every resume and added to the base class's dataListeners
        // collection. The two node callbacks only cache the latest values, and all view work
        // happens in the gate's own onChanged callback.
        DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
        dataListeners.add(gate);

        gate.add(kolData.strategiesConfigNode,
                new DataMgr.OnChanged<StrategiesConfig>() {
                    @Override
                    public void onDataChanged(StrategiesConfig data) {
                        strategiesConfig = data;
                    }
                });

        gate.add(kolData.strategiesNode,
                new DataMgr.OnChanged<JSONObject>() {
                    @Override
                    public void onDataChanged(JSONObject data) {
                        strategies = data;
                    }
                });

        gate.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean isLocal) {
                // The isLocal flag is ignored; the view is redrawn from whatever values the cached
                // fields hold at this point.
                updateStrategiesView();
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The label lets the passing cases jump straight to saveStrategies with break checked,
        // past the rest of the outer switch.
        checked:
        switch(group.getId()) {
            case R.id.shootingGroup:
                // Removing the key first means that a checkedId matching none of the inner cases,
                // for example -1 when a group is cleared, leaves the key absent instead of keeping
                // the old choice. Example: checking inBox removes "shooting" and then puts 1.
                strategies.remove("shooting");
                switch(checkedId) {
                    case R.id.onsight:
                        try {
                            strategies.put("shooting", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.inBox:
                        try {
                            strategies.put("shooting", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            // Unlike the other groups, each successful put and the default case leave with break
            // checked; only a put that throws reaches the plain inner break.
            case R.id.passingGroup:
                strategies.remove("passing");
                switch(checkedId) {
                    case R.id.directpass:
                        try {
                            strategies.put("passing", 0);
                            break checked;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.shortpass:
                        try {
                            strategies.put("passing", 1);
                            break checked;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.longpass:
                        try {
                            strategies.put("passing", 2);
                            break checked;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break checked;
                }
                // a failed put falls through and also resets the tackling strategy
            case R.id.tacklingGroup:
                strategies.remove("tackling");
                switch(checkedId) {
                    case R.id.careful:
                        try {
                            strategies.put("tackling", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.solid:
                        try {
                            strategies.put("tackling", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            case R.id.crossingGroup:
                strategies.remove("crossing");
                switch(checkedId) {
                    case R.id.crossearly:
                        try {
                            strategies.put("crossing", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.crossdeep:
                        try {
                            strategies.put("crossing", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            case R.id.buildupGroup:
                strategies.remove("buildup");
                switch(checkedId) {
                    case R.id.gradual:
                        try {
                            strategies.put("buildup", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.quickly:
                        try {
                            strategies.put("buildup", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.slow:
                        try {
                            strategies.put("buildup", 2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            case R.id.positioningGroup:
                strategies.remove("positioning");
                switch(checkedId) {
                    case R.id.standoff:
                        try {
                            strategies.put("positioning", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.closedown:
                        try {
                            strategies.put("positioning", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            case R.id.attackingGroup:
                strategies.remove("attack");
                switch(checkedId) {
                    case R.id.attackingcenter:
                        try {
                            strategies.put("attack", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.attackingwings:
                        try {
                            strategies.put("attack", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            // The stored numbers do not follow the case order: balanced is 0, all_defend 1, defend
            // 2, attack 3 and all_attack 4. updateStrategiesView uses the number as a child index,
            // so a stored 0 checks the group's first child.
            case R.id.mentalityGroup:
                strategies.remove("mentality");
                switch (checkedId) {
                    case R.id.all_defend:
                        try {
                            strategies.put("mentality", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.defend:
                        try {
                            strategies.put("mentality", 2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.balanced:
                        try {
                            strategies.put("mentality", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.attack:
                        try {
                            strategies.put("mentality", 3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.all_attack:
                        try {
                            strategies.put("mentality", 4);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
        }

        // Reached for every group id, including one that matches no case, so the whole object is
        // saved even when nothing in it changed.
        saveStrategies();
    }

    /**
     * Rebuilds the selection from the cached strategies object. It needs rootView from
     * onCreateView and a non-null strategies object, and it runs each time the gate reports a
     * change.
     */
    protected void updateStrategiesView(){
        RadioGroup shootingGroup = ((RadioGroup) rootView.findViewById(R.id.shootingGroup));
        RadioGroup passingGroup = ((RadioGroup) rootView.findViewById(R.id.passingGroup));
        RadioGroup tacklingGroup = ((RadioGroup) rootView.findViewById(R.id.tacklingGroup));
        RadioGroup crossingGroup = ((RadioGroup) rootView.findViewById(R.id.crossingGroup));
        RadioGroup buildupGroup = ((RadioGroup) rootView.findViewById(R.id.buildupGroup));
        RadioGroup positioningGroup = ((RadioGroup) rootView.findViewById(R.id.positioningGroup));
        RadioGroup attackingGroup = ((RadioGroup) rootView.findViewById(R.id.attackingGroup));
        RadioGroup mentalityGroup = ((RadioGroup) rootView.findViewById(R.id.mentalityGroup));

        // The click listener is set again on every redraw and replaces the previous one, so
        // repeated updates still give one dialog per click.
        Button strategyHelp = ((Button) rootView.findViewById(R.id.strategyHelp));
        strategyHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStrategyDialog();
            }
        });

        // select strategy
        try {
            ((RadioButton)shootingGroup.getChildAt(strategies.getInt("shooting"))).setChecked(true);
            ((RadioButton)passingGroup.getChildAt(strategies.getInt("passing"))).setChecked(true);
            ((RadioButton)tacklingGroup.getChildAt(strategies.getInt("tackling"))).setChecked(true);
            ((RadioButton)crossingGroup.getChildAt(strategies.getInt("crossing"))).setChecked(true);
            ((RadioButton)buildupGroup.getChildAt(strategies.getInt("buildup"))).setChecked(true);
            ((RadioButton)positioningGroup.getChildAt(strategies.getInt("positioning"))).setChecked(true);
            ((RadioButton)attackingGroup.getChildAt(strategies.getInt("attack"))).setChecked(true);
            ((RadioButton)mentalityGroup.getChildAt(strategies.getInt("mentality"))).setChecked(true);
        } catch (JSONException e) {
            // getInt throws on a missing or non-numeric key, and the checks run in order. So a
            // missing "crossing" leaves shooting, passing and tackling checked and skips every
            // group after it.
            Log.i("RenneVan", "radio selection failed");
        }

        // should register listeners after manipulating child, otherwise it will cause unnecessary saving
        shootingGroup.setOnCheckedChangeListener(this);
        passingGroup.setOnCheckedChangeListener(this);
        tacklingGroup.setOnCheckedChangeListener(this);
        crossingGroup.setOnCheckedChangeListener(this);
        buildupGroup.setOnCheckedChangeListener(this);
        positioningGroup.setOnCheckedChangeListener(this);
        attackingGroup.setOnCheckedChangeListener(this);
        mentalityGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Sends the full strategies object, not just the changed key, together with the team id from
     * the arguments.
     */
    protected void saveStrategies() {
        kolData.saveStrategies(myTeamId, strategies);
    }

    public void showStrategyDialog() {
        StrategiesHelp strategiesHelp = new StrategiesHelp();
        // The dialog is shown with a null tag, so it cannot later be found by tag.
        strategiesHelp.show(getFragmentManager(), null);
    }
}
