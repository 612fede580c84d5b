/*
 * Shows one statistic per row. Each row comes from a JSONObject whose "name", "friendly", "league"
 * and "global" strings fill four columns. getView inflates a row when none is recycled, looks up
 * the four TextViews into a new ViewHolder, and stores that holder as the row's tag.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.KolData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerStatAdapter extends ArrayAdapter<JSONObject> {
    private KolData kolData = KolData.get();

    private Context mContext;

    public PlayerStatAdapter(Context context, ArrayList<JSONObject> stats) {
        super(context, 0, stats);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view

        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.player_stat_list_item, parent, false);
        }

        // A new holder is built on every call, even for recycled views; the stored tag is never
        // read back here.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.Name = (TextView)convertView.findViewById(R.id.statName);
        viewHolder.Friendly = (TextView)convertView.findViewById(R.id.statFriendly);
        viewHolder.League = (TextView)convertView.findViewById(R.id.statLeague);
        viewHolder.Global = (TextView)convertView.findViewById(R.id.statGlobal);

        convertView.setTag(viewHolder);

        JSONObject jsonObject = getItem(position);
        // The fields are set in order. A missing key throws, and the fields after it keep whatever
        // text the view already held.
        try {
            viewHolder.Name.setText(jsonObject.getString("name"));
            viewHolder.Friendly.setText(jsonObject.getString("friendly"));
            viewHolder.League.setText(jsonObject.getString("league"));
            viewHolder.Global.setText(jsonObject.getString("global"));
        } catch (JSONException je){
            je.printStackTrace();
        }

        return convertView;
    }

    /**
     * Groups the four column views of one row.
     */
    private class ViewHolder {
        TextView Name;
        TextView Friendly;
        TextView League;
        TextView Global;
    }




}
