/*
 * Renders each purchasable pack of millions as a list row showing its price and amount. The row's
 * buy button is handed, with the pack's SKU, to a callback supplied by the caller, which decides
 * what a tap does. The adapter itself never attaches a click handler.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.MarketPack;

import java.util.List;

public class MillionsItemAdapter extends ArrayAdapter<MarketPack> {
    private Context mContext;
    private BuyMillionsInterface listener;


    public MillionsItemAdapter(Context context, List<MarketPack> pms, BuyMillionsInterface listener) {
        super(context, 0, pms);
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        MarketPack pack = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if(convertView == null){
            // A row is inflated only when no recycled view is given. Every field below is set on
            // each call so that it overwrites data left by a previous pack.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.millionsitem, parent, false);
        }

        // Get the textviews
        TextView price = (TextView) convertView.findViewById(R.id.price);
        TextView millions = (TextView) convertView.findViewById(R.id.millions);
        Button buy = (Button) convertView.findViewById(R.id.buy);

        //Populate the textview
        price.setText(String.valueOf(pack.price) + "$" + pack.currency);
        millions.setText(String.valueOf(pack.millions));

        // This runs on every bind, including for recycled rows, so the callback can rebind the
        // button to the pack now shown.
        listener.setMillionsButtonListener(pack.sku, buy);
        // Return the completed view to render on screen
        return convertView;
    }

    public interface BuyMillionsInterface{
        void setMillionsButtonListener(String sku, Button button);
    }


}
