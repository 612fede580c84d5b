/*
 * Lists team item categories in a grid and runs the buying flow for them. onResume creates the
 * category data node, or reuses and invalidates it. It also keeps the latest Me snapshot in the me
 * field and rebuilds the grid from each category payload. When the adapter calls configureItem,
 * the fragment loads that category's items and opens an ItemConfiguration dialog with the user's
 * millions and stars. buyItem then sends the purchase to kolData with this fragment as the
 * OnItemBought callback, and itemBought shows a confirmation dialog. The dialog and the Me
 * snapshot are shared through fields, so buyItem relies on configureItem having opened a dialog,
 * and that dialog needs me to have arrived.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.TeamItemCategoryAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.fragments.dialogs.ItemConfiguration;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.TeamItemCategory;
import ca.rennevan.kickofflegends.models.TeamItemCategoryItem;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMarketFragment extends KolBaseFragment implements ItemConfiguration.Listener, TeamItemCategoryAdapter.TeamItemInterface, KolData.OnItemBought{

    private TeamItemCategoryAdapter adapter;
    private ArrayList<TeamItemCategory> categories;
    private GridView packGrid;
    /**
     * Kept from onCreateView so itemBought can inflate its dialog layout later.
     */
    private LayoutInflater inflater;
    /**
     * Replaced each time configureItem's data arrives; buyItem dismisses whichever dialog was
     * opened last.
     */
    private ItemConfiguration alert;
    KolData.SimpleJSONArrayNode itemCategoryDataNode;
    KolData.SimpleJSONObjectNode itemCategoryItemsDataNode;
    /**
     * Latest user snapshot from the listener registered in onResume; it is null until the first
     * update.
     */
    KolData.Me me;

    public static ItemMarketFragment newInstance()
    {
        return new ItemMarketFragment();
    }

    public ItemMarketFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_market, container, false);


        categories = new ArrayList<TeamItemCategory>();
        adapter = new TeamItemCategoryAdapter(getActivity(), categories, this);
        packGrid = (GridView)view.findViewById(R.id.gridPacks);
        packGrid.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setStatus("team_item_market");
        getAppTracker().sendScreenName("TeamItemMarket");
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_TEAM_ITEM);

        // The gate is put in dataListeners and then carries the Me listener registered below.
        DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
        dataListeners.add(gate);

        // The first resume allocates the node; later resumes keep the same node and invalidate it
        // so its data is delivered again.
        if (itemCategoryDataNode == null) {
            try {
                itemCategoryDataNode = kolData.getTeamItemCategoryDataNode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            itemCategoryDataNode.invalidate();
        }

        gate.add(kolData.me, new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me me) {
                ItemMarketFragment.this.me = me;
            }
        });

        // Each category payload fully replaces the grid content through getItemCategoryData.
        dataListeners.add(itemCategoryDataNode.addListener(new DataMgr.OnChanged<JSONArray>() {
            @Override
            public void onDataChanged(JSONArray jsonArray) {
                getItemCategoryData(jsonArray);
            }
        }));
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void getItemCategoryData(JSONArray jsonArray)
    {
        // Clearing first makes the grid show exactly the latest payload, with no leftovers from an
        // earlier one.
        adapter.clear();

        //read and display all item categories
        for(int i = 0; i<jsonArray.length();i++)
        {
            // A malformed entry is logged and skipped, so if one of five objects fails to parse,
            // four categories are shown.
            try
            {
                TeamItemCategory t = TeamItemCategory.fromJSONObject(jsonArray.getJSONObject(i));
                adapter.add(t);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void buyItem(TeamItemCategoryItem item)
    {
        // The result comes back through itemBought, because this fragment is passed as the
        // OnItemBought callback.
        kolData.purchaseItem(item.CategoryItemId, this);
        alert.dismiss();
        getAppTracker().sendAction("TeamAction", "BuyItem", item.CategoryItemId.toString(),0);

    }

    @Override
    public void configureItem(TeamItemCategory item)
    {
        DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
        dataListeners.add(gate);
        try {
            // Each call allocates a new node for the chosen category, replaces the field and adds
            // one more listener to dataListeners.
            itemCategoryItemsDataNode = kolData.getTeamItemCategoryItemsDataNode(item.CategoryId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ItemConfiguration.Listener listener= this;

        dataListeners.add(itemCategoryItemsDataNode.addListener(new DataMgr.OnChanged<JSONObject>() {
            @Override
            public void onDataChanged(JSONObject jsonObject) {
                try {
                    // Stars come from Me as a string and are parsed here; only JSONException is
                    // caught, so a non-numeric value would propagate.
                    alert = ItemConfiguration.newInstance(TeamItemCategory.fromJSONObject(jsonObject), me.getMyMillions(), Integer.parseInt(me.getMyStars()), listener);
                    alert.show(getActivity().getFragmentManager(), "ConfigureItem");
                }catch(JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }));
    }

    @Override
    public  void itemBought()
    {
        // The positive button starts with a placeholder label and no handler; its real text and
        // click handler are set in onShow, because getButton only returns the button once the
        // dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inflater.inflate(R.layout.item_bought_dialog, null))
                // Add action buttons
                .setPositiveButton(
                        "OK"
                        , null)
                .setNegativeButton(null, null);
        // Create the AlertDialog
        final AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.TEMPLATE_PARTIALS_MARKET_ITEM_DETAILS_DIALOG_VIEW_INVENTORY_TITLE);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog d = (AlertDialog) dialog;
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                Button c = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                // The placeholder "OK" label is replaced by the localized close string.
                b.setText(getString(R.string.GENERIC_WORDS_CLOSE));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        TeamFragment.newInstance(me.getMyTeamId(),me.getMyUserId());

                    }
                });
            }
        });
        alertDialog.show();
    }
}
