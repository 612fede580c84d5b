/*
 * Shows a team's items as rows with name, bonus, timing and an activate button that reports the
 * row's item back to the listener. Each row is in one of three states: an active item shows its
 * end date with the button hidden, an inactive item shows its duration with the button visible
 * while CanActivate is true, and otherwise shows its duration with the button hidden. Each bind
 * also starts an ImagePreloader that loads the item icon from the game domain's static path.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.TeamItem;
import ca.rennevan.kickofflegends.tools.ImagePreloader;

import java.util.List;

import org.joda.time.DateTime;

public class TeamItemAdapter extends ArrayAdapter<TeamItem> {

	private ItemInterface listener;

    
    public TeamItemAdapter(Context context, List<TeamItem> items, ItemInterface l) {
       super(context, 0, items);
       listener = l;
       mContext = context;
       
    }
    
    private Context mContext;
    
    public interface ItemInterface {
    	public void activateItem(TeamItem i);
    }
    
    /**
     * Read when each row is bound, so a change only shows on rows drawn afterwards, for example
     * after notifyDataSetChanged.
     */
    public Boolean CanActivate = true;
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
       // Get the data item for this position
       final TeamItem item = getItem(position);
       // Check if an existing view is being reused, otherwise inflate the view
       if (convertView == null) {
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.team_item_row, parent, false);
       }
       
       ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
       //  Populate the data into the template view using the data object
       TextView tvName = (TextView) convertView.findViewById(R.id.name);
       TextView tvBonus = (TextView) convertView.findViewById(R.id.bonus);
       TextView timeOrEnd = (TextView) convertView.findViewById(R.id.time);
       Button activate = (Button) convertView.findViewById(R.id.activate);
       // The listener is replaced on every bind so a recycled row reports the item it currently
       // shows, not the one it was inflated for.
       activate.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			listener.activateItem(item);
		}
    	   
       });
       tvName.setText(String.valueOf(item.Name));
       tvBonus.setText(String.valueOf(item.Value));
       
       if (item.Active) {
    	   // INVISIBLE keeps the button's space in the layout, so the row keeps the same width in
    	   // all three states.
    	   activate.setVisibility(View.INVISIBLE);
    	   timeOrEnd.setText(new DateTime(item.Ends).toString("dd.MM.YYYY @ HH:mm"));
       } else if (CanActivate) { //Showing items to activate
    	   // Seconds are converted to whole hours by integer division, so 7200 shows "2hr" and
    	   // 5400 shows "1hr".
    	   timeOrEnd.setText((item.Time/60/60) + "hr");
    	   activate.setVisibility(View.VISIBLE);
       } else { //Items can't be activated
    	   timeOrEnd.setText((item.Time/60/60) + "hr");
    	   activate.setVisibility(View.INVISIBLE);
       }
       ImagePreloader prel = new ImagePreloader(icon);
       
       // The icon path is appended directly after "/static", so it must begin with its own
       // separator.
       prel.execute(KolData.get().getGameDomain() + "/static" + item.Icon);

       // Return the completed view to render on screen
       return convertView;
   }
}
