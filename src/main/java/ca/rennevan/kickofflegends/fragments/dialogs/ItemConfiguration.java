package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.TeamCategoryItemAdapter;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.TeamItemCategory;
import ca.rennevan.kickofflegends.models.TeamItemCategoryItem;
import ca.rennevan.kickofflegends.tools.ImagePreloader;

import java.util.ArrayList;

/**
 ItemConfiguration:
 * Opens and displays information regarding each item avaliable for purchase in the team activity
 */
public class ItemConfiguration extends DialogFragment
{
    private Listener            listener;
    private TeamItemCategoryItem sItem;
    private TeamItemCategory sTic;
    private int                 stars;
    private int                 millions;

    /**
     * A callback to  attach listeners to the dialog
     */
    public interface Listener
    {
        void buyItem(TeamItemCategoryItem item);
    }

    public ItemConfiguration() {
        this.stars   = 0;
        this.millions = 0;
    }

    /**
     * creates a new instances of the object
     * @param cat  - Team Item Category to be opened
     * @param stars - The current amount of stars the user has on the team activity
     * @param millions - The current amount of millions the user has on the team activity
     * @param callback - listener callback
     * @return instance of this
     */
    public static ItemConfiguration newInstance
            (TeamItemCategory cat,
                Integer millions, Integer stars,
                Listener          callback)
    {
        ItemConfiguration menu   = new ItemConfiguration();

        menu.sTic = cat;
        menu.listener = callback;
        menu.stars = stars;
        menu.millions = millions;

        return menu;
    }

    /**
     * A dialog rebuilt by the system (a rotation, a restored process) has lost its category and
     * listener, so it closes instead of showing; the market's grid opens it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (sTic == null)
        {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        View                    v           = getActivity().getLayoutInflater().inflate(R.layout.item_configuration_dialog, null);
        final Button            buyBt       = (Button) v.findViewById(R.id.buy);
        buyBt.setEnabled(false);
        buyBt.setAlpha(0.5f);
        Button                  closeBt     = (Button) v.findViewById(R.id.close);
        TextView                nameView    = (TextView) v.findViewById(R.id.name);
        TextView                descView    = (TextView) v.findViewById(R.id.description);
        ImageView               iconView    = (ImageView) v.findViewById(R.id.icon);
        ListView                itemView    = (ListView) v.findViewById(R.id.items);

        final TeamCategoryItemAdapter adapter = new TeamCategoryItemAdapter
                (
                        getActivity(),
                        new ArrayList<TeamItemCategoryItem>()
                );

        itemView.setAdapter(adapter);
        adapter.clear();

        for (TeamItemCategoryItem item : sTic.getItems())
            adapter.add(item);

        itemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                adapter.selectItem(position);
                sItem  = (TeamItemCategoryItem) adapter.getItem(position);

                if(sItem.CostMillions > millions || sItem.CostStars > stars){
                    buyBt.setEnabled(false);
                    buyBt.setAlpha(0.5f);
                }
                else{
                    buyBt.setEnabled(true);
                    buyBt.setAlpha(1f);
                }
            }
        });

        ImagePreloader loader = new ImagePreloader(iconView);
        loader.execute(KolData.get().getGameDomain() + "/static" + sTic.Icon );

        nameView.setText(sTic.Name);
        descView.setText(sTic.Description);

        buyBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.buyItem(sItem);
            }
        });

        closeBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return  new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
    }
}
