/*
 * Runs a player list that is filtered and sorted in two places at once: locally through the
 * adapter's PlayerFilter, and remotely through a data node that the Parent allocates and
 * refreshes. The chosen conditions, sort field and direction live here and are changed by the
 * token field, the extra-conditions dialog, the clear-all view and the sort buttons. Each change
 * goes through onConditionsChanged, which pushes it to both sides. onCreateView must run before
 * the node delivers data, since updatePlayers uses the adapter. onResume must run before any
 * condition change, since the refresh uses its node.
 */
package ca.rennevan.kickofflegends.delegates;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.PLayerFilterConditionCompleteTextView;
import ca.rennevan.kickofflegends.custom_views.PlayerFilterConditionView;
import ca.rennevan.kickofflegends.custom_views.SortableSelectorView;
import ca.rennevan.kickofflegends.fragments.dialogs.MorePlayerFilterConditions;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;
import ca.rennevan.kickofflegends.tools.DataMgr;

import com.joanzapata.iconify.widget.IconButton;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerListDelegate<PlayerType, NodeType extends DataMgr.Node<ArrayList<PlayerType>>>
{
    /**
     * Supplied by the hosting screen: it builds the adapter and the data node, refreshes the node
     * when conditions or ordering change, and receives row taps together with the adapter and the
     * row position.
     */
    public interface Parent<PlayerType, AdapterType, NodeType>
    {
        AdapterType allocAdapter(Context context, List<PlayerType> players, int teamId);
        NodeType allocPlayersNode(Set<PlayerFilterCondition> conditions, Integer limit, String orderField, Boolean orderAscending);

        void refreshPlayersNodeOnConditionsChanged(NodeType node, Set<PlayerFilterCondition> conditions, Integer limit, String orderField, Boolean orderAscending);

        void onItemSelected(AdapterType adapter, int position);
    }

    /**
     * Set by onResume; onConditionsChanged hands it to the parent to refresh.
     */
    protected NodeType playersNode;
    /**
     * Holds the node listener registered in onResume; onPause resets it.
     */
    protected DataMgr.ListenerSet dataListeners;
    private Parent<PlayerType, Adapter<PlayerType>, NodeType> parent;
    private Adapter<PlayerType> adapter;
    private ListView playerListView;
    private View filterFields;
    private PLayerFilterConditionCompleteTextView filterConditionView;
    private Map<Integer, String> allSortFields;
    /**
     * Shared by the token field, the dialog, the autocomplete's keepObject and both filter paths;
     * each edit to it is followed by onConditionsChanged.
     */
    private Set<PlayerFilterCondition> conditions;
    private String orderField;
    private Boolean orderAscending;
    private int myTeamId;


    public PlayerListDelegate(Parent<PlayerType, Adapter<PlayerType>, NodeType> parent, int myTeamId)
    {
        this.parent = parent;
        this.myTeamId = myTeamId;
        conditions = new HashSet<>();
        // Starts ordered by jersey, ascending. Jersey has no sort button, so every button first
        // shows as unsorted.
        orderField = "jersey";
        orderAscending = true;
        dataListeners = new DataMgr.ListenerSet();
    }


    /**
     * Every resume starts a new node limited to 100 players, with the conditions the filter shows.
     * Data from the node is pushed to the adapter's unfiltered list.
     */
    public void onResume()
    {
        // A fresh copy on each resume, so the set handed to an earlier node is no longer the one
        // that later edits change. The new node gets the set those edits will modify.
        conditions = new HashSet<>(conditions);
        playersNode = this.parent.allocPlayersNode(conditions, 100, orderField, orderAscending);
        // Each data update from the node replaces the adapter's source list. The registration goes
        // into dataListeners so that onPause can reset it.
        dataListeners.add(playersNode.addListener(new DataMgr.OnChanged<ArrayList<PlayerType>>()
        {
            @Override
            public void onDataChanged(ArrayList<PlayerType> newData)
            {
                updatePlayers(newData);
            }
        }));
    }


    public void onPause()
    {
        dataListeners.reset();
    }


    public View onCreateView(final FragmentActivity activity, final ViewGroup rootView)
    {
        // Starts empty; rows arrive only through updatePlayers.
        adapter = parent.allocAdapter(activity, new ArrayList<PlayerType>(), myTeamId);

        // Suggestions come from every known condition. keepObject keeps one only if it matches the
        // typed text and is not already chosen, so a chosen condition is not offered again.
        FilteredArrayAdapter<PlayerFilterCondition> autoCompleteAdapter = new FilteredArrayAdapter<PlayerFilterCondition>(activity, R.layout.player_filter_condition_layout, PlayerFilterCondition.allFilterConditions())
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Reuses the recycled row and inflates a new one only when there is none.
                if (view == null) {
                    LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = l.inflate(R.layout.player_filter_condition_layout, parent, false);
                }

                PlayerFilterCondition c = getItem(position);
                PlayerFilterConditionView v = (PlayerFilterConditionView) view.findViewById(R.id.condition);
                v.setPlayerFilterCondition(c);

                return view;
            }

            @Override
            protected boolean keepObject(PlayerFilterCondition obj, String mask) {
                return obj.matchesMask(getContext(), mask) && !conditions.contains(obj);
            }
        };

        filterConditionView = (PLayerFilterConditionCompleteTextView) rootView.findViewById(R.id.filter);
        filterConditionView.setAdapter(autoCompleteAdapter);
        filterConditionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        filterConditionView.setTokenListener(new TokenCompleteTextView.TokenListener<PlayerFilterCondition>() {
            @Override
            public void onTokenAdded(PlayerFilterCondition token)
            {
                // Adding or removing a token edits the shared set, then reapplies the local filter
                // and refreshes the node.
                conditions.add(token);
                onConditionsChanged(adapter);
            }

            @Override
            public void onTokenRemoved(PlayerFilterCondition token)
            {
                conditions.remove(token);
                onConditionsChanged(adapter);
            }
        });

        IconButton moreConditions = (IconButton) rootView.findViewById(R.id.more_conditions);
        moreConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                MorePlayerFilterConditions moreConditions = MorePlayerFilterConditions.newInstance(conditions);
                moreConditions.setListener(new MorePlayerFilterConditions.Listener() {
                    @Override
                    public void addCondition(PlayerFilterCondition condition)
                    {
                        // Keeps one condition per type on this path. An existing condition of the
                        // same type is dropped first, without a refresh, so a second condition of
                        // one type replaces the first and only one refresh runs.
                        removeCondition(condition, false);
                        conditions.add(condition);
                        filterConditionView.addObject(condition);
                        onConditionsChanged(adapter);
                    }

                    @Override
                    public void removeCondition(PlayerFilterCondition condition)
                    {
                        removeCondition(condition, true);
                    }

                    @Override
                    public void removeAllConditions()
                    {
                        PlayerListDelegate.this.removeAllConditions();
                    }

                    // Drops the first condition whose type matches, from both the set and the
                    // token field. The loop must stop right after that removal, because iterating
                    // on over a HashSet after removing from it throws
                    // ConcurrentModificationException.
                    private void removeCondition(PlayerFilterCondition condition, boolean refresh)
                    {
                        for (PlayerFilterCondition c : conditions) {
                            if (c.getType() == condition.getType()) {
                                conditions.remove(c);
                                filterConditionView.removeObject(c);
                                if (refresh) {
                                    onConditionsChanged(adapter);
                                }
                                break;
                            }
                        }

                    }
                });
                moreConditions.show(activity.getFragmentManager(), null);
            }
        });


        View clearAllConditions = rootView.findViewById(R.id.clear_all);
        clearAllConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                removeAllConditions();
            }
        });


        filterFields = rootView.findViewById(R.id.filter_fields);
        // The filter bar shows only while at least one condition is set; onConditionsChanged
        // repeats this check.
        filterFields.setVisibility(conditions.size() == 0 ? View.GONE : View.VISIBLE);

        playerListView = (ListView) rootView.findViewById(R.id.player_list);
        playerListView.setAdapter(adapter);
        playerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the adapter's current, filtered rows; the parent is given the
                // adapter so it can read that row.
                PlayerListDelegate.this.parent.onItemSelected(adapter, position);
            }
        });

        // Rebuilt on each view creation. setupSort records only the buttons the layout has, so a
        // layout without one of these ids just lacks that sort field.
        allSortFields = new HashMap<>();
        setupSort(rootView, adapter, R.id.sort_player_age, "age");
        setupSort(rootView, adapter, R.id.sort_player_average, "average");
        setupSort(rootView, adapter, R.id.sort_player_energy, "energy");
        setupSort(rootView, adapter, R.id.sort_player_goals, "goals");
        setupSort(rootView, adapter, R.id.sort_player_matches, "matches");
        setupSort(rootView, adapter, R.id.sort_player_name, "name");
        setupSort(rootView, adapter, R.id.sort_player_cost, "cost");

        updateSortFields(rootView);

        return rootView;
    }


    private void setupSort(final ViewGroup rootView, final Adapter adapter, int buttonId, final String fieldName)
    {
        final SortableSelectorView sortView = (SortableSelectorView) rootView.findViewById(buttonId);
        if (sortView != null) {
            allSortFields.put(buttonId, fieldName);

            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Tapping the current field flips its direction; any other field becomes
                    // current, ascending. From age ascending, tapping age gives age descending,
                    // and then tapping cost gives cost ascending.
                    if (orderField.equals(fieldName)) {
                        orderAscending = !orderAscending;
                    } else {
                        orderField = fieldName;
                        orderAscending = true;
                    }

                    updateSortFields(rootView);
                    onConditionsChanged(adapter);
                }
            });
        }
    }


    private void updateSortFields(ViewGroup rootView)
    {
        // At most one button, the one for orderField, shows a direction; all the others are
        // cleared.
        for (Map.Entry<Integer, String> entry : allSortFields.entrySet()) {
            SortableSelectorView sortButton = (SortableSelectorView) rootView.findViewById(entry.getKey());
            // 1 = ascending, 2 = descending, 0 = not sorted
            if (entry.getValue().equals(orderField)) {
                sortButton.setSorted(orderAscending ? SortableSelectorView.SortAsc : SortableSelectorView.SortDesc);
            } else {
                sortButton.setSorted(SortableSelectorView.SortNone);
            }
        }
    }


    /**
     * Applies the conditions and order to the local filter at once, and asks the parent to refresh
     * the node with the same 100-player limit as onResume. Then it shows or hides the filter bar.
     */
    private void onConditionsChanged(Adapter adapter)
    {
        adapter.setPlayerFilterConditions(conditions, orderField, orderAscending);
        parent.refreshPlayersNodeOnConditionsChanged(playersNode, conditions, 100, orderField, orderAscending);
        filterFields.setVisibility(conditions.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears the set and the token field, then refreshes once.
     */
    private void removeAllConditions()
    {
        conditions.clear();
        filterConditionView.clear();
        onConditionsChanged(adapter);
    }


    protected void updatePlayers(ArrayList<PlayerType> newPlayers)
    {
        adapter.setUnfilteredPlayers(newPlayers);
    }


    /**
     * An ArrayAdapter whose shown rows are set by its PlayerFilter. unfilteredPlayers keeps the
     * latest full list, while the filter works on its own copy.
     */
    public static abstract class Adapter<PlayerType> extends ArrayAdapter<PlayerType>
    {
        List<PlayerType> unfilteredPlayers;
        private PlayerFilter playerFilter;

        public Adapter(Context context, int layoutResource, List<PlayerType> players)
        {
            super(context, layoutResource, players);
            this.unfilteredPlayers = players;
        }

        /**
         * Needs allocFilter to return a PlayerFilter, or this cast fails.
         */
        public void setPlayerFilterConditions(Set<PlayerFilterCondition> conditions, String orderField, Boolean orderAscending)
        {
            ((PlayerFilter) getFilter()).setConditions(conditions, orderField, orderAscending);
        }

        public void setUnfilteredPlayers(ArrayList<PlayerType> players)
        {
            unfilteredPlayers = players;
            ((PlayerFilter) getFilter()).setSourcePlayers(unfilteredPlayers);
        }

        /**
         * Created on first use from the list current at that time; a later setUnfilteredPlayers
         * replaces the filter's source.
         */
        public Filter getFilter()
        {
            if (playerFilter == null) {
                playerFilter = allocFilter(unfilteredPlayers);
            }
            return playerFilter;
        }

        public abstract PlayerFilter allocFilter(List<PlayerType> sourcePlayers);

        /**
         * Keeps a source copy, the condition evaluator and the order for subclasses. The
         * subclasses supply the filtering and result-publishing steps that Filter requires.
         */
        static public abstract class PlayerFilter<PlayerType, ConditionEvaluatorType extends PlayerFilterCondition.ByTypeProcessor>
            extends Filter
        {
            protected ArrayList<PlayerType> sourcePlayers;
            protected ConditionEvaluatorType filterConditionEvaluator;
            protected String orderField;
            protected boolean orderAscending;

            public PlayerFilter(List<PlayerType> sourcePlayers, ConditionEvaluatorType evaluator)
            {
                setSourcePlayers(sourcePlayers);
                filterConditionEvaluator = evaluator;
            }

            public <T extends Collection<PlayerFilterCondition>> void setConditions(T conditions, String orderField, boolean ascending)
            {
                // Written under the filter's lock because Filter runs its filtering step on a
                // background thread. The conditions and the field name are copied, so later edits
                // to the caller's set do not reach a run in progress. A null orderField throws
                // here.
                synchronized (this) {
                    filterConditionEvaluator.setConditions(new HashSet<>(conditions));
                    orderAscending = ascending;
                    this.orderField = new String(orderField);
                }
                // An empty constraint just reruns the filter with the new settings.
                filter("");
            }

            public void setSourcePlayers(List<PlayerType> sourcePlayers)
            {
                synchronized (this) {
                    // Copies the list, then refilters.
                    this.sourcePlayers = new ArrayList<>(sourcePlayers);
                }
                filter("");
            }

        }
    }


    public Adapter getAdapter()
    {
        return adapter;
    }


    /**
     * Builds a query from the conditions passed in, not from the delegate's own set.
     */
    public String buildQueryForConditions(Set<PlayerFilterCondition> conditions)
    {
        PlayerFilterCondition.PlayerFilterConditionQueryStringBuilder queryStringBuilder =
                new PlayerFilterCondition.PlayerFilterConditionQueryStringBuilder();
        queryStringBuilder.setConditions(conditions);

        return queryStringBuilder.build();
    }
}
