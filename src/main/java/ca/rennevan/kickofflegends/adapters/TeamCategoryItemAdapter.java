/*
 * Lists the purchasable configurations of a team item category with bonus, duration and cost, and
 * highlights one selected entry. selectItem stores the chosen index and triggers a redraw.
 * getItemViewType then reports that row as its own view type, and getView picks the background
 * from that type. A fresh row view is inflated on every getView call, so recycled views are never
 * reused.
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
import ca.rennevan.kickofflegends.models.TeamItemCategoryItem;

import java.util.ArrayList;

public class TeamCategoryItemAdapter extends ArrayAdapter<TeamItemCategoryItem> {
	private Context mContext;
	private String label = "LA";
	
	/**
	 * Index of the highlighted row. It starts at 0, so the first entry is highlighted until
	 * selectItem is called.
	 */
	private int mSelectedItem = 0;
	private int TAG_UNSELECTED = 0;
	private int TAG_SELECTED = 1;
	private KolData kolData = KolData.get();
	
	private class ViewHolder{
		TextView itemBonus;
		TextView itemHours;
		TextView itemMillions;
    }
	
	public TeamCategoryItemAdapter(Context context, ArrayList<TeamItemCategoryItem> items) {
	   super(context, 0, items);
	   mContext = context;
	}
	
	public void selectItem(int i) {
		mSelectedItem = i;
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position) {
		// Exactly one position reports the selected type. An index outside the list leaves every
		// row unselected.
		if (position == mSelectedItem) return TAG_SELECTED;
		return TAG_UNSELECTED;
	}
	@Override
	public int getViewTypeCount() {
		// Must match the two tag values returned by getItemViewType.
		return 2;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(getContext()).inflate(
				R.layout.item_configuration_item, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.itemBonus = (TextView) convertView.findViewById(R.id.bonus);
		viewHolder.itemHours = (TextView) convertView.findViewById(R.id.hours);
		viewHolder.itemMillions = (TextView) convertView.findViewById(R.id.millions);
		convertView.setTag(viewHolder);
		
		
		//Get data
		TeamItemCategoryItem itemconfig = getItem(position);
		
		//Set data
		viewHolder.itemBonus.setText("+"+itemconfig.Value);
		// Time is converted from seconds to whole hours by integer division, so 5400 shows as "1h"
		// and anything under 3600 shows as "0h".
		viewHolder.itemHours.setText((itemconfig.Time/60/60)+"h");
		viewHolder.itemMillions.setText(itemconfig.CostMillions.toString());
		
		int type = getItemViewType(position);
		switch (type) {
			case 0:
				//Set unselected background
				convertView.setBackgroundResource(R.color.foreground_text);
			break;
			case 1:
				//Set selected background
				convertView.setBackgroundResource(R.color.counter_text_color);
			break;
		}
		
		//Return the view finally
        return convertView;
    }
}
