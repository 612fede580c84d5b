/*
 * Lists team item categories with name, description and icon, and gives each row a configure
 * button that passes that row's category to the listener. Rows are recycled when Android supplies
 * a convertView. Every bind rewires the button and starts an ImagePreloader that fetches the icon
 * from the game domain's static path.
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
import ca.rennevan.kickofflegends.models.TeamItemCategory;
import ca.rennevan.kickofflegends.tools.ImagePreloader;

import java.util.List;

public class TeamItemCategoryAdapter extends ArrayAdapter<TeamItemCategory> {
	private Context mContext;

	private TeamItemInterface listener;

    
    public TeamItemCategoryAdapter(Context context, List<TeamItemCategory> categories, TeamItemInterface l) {
       super(context, 0, categories);
       listener = l;
       mContext = context;
       
    }
    
    /**
     * Receives the category whose configure button was tapped.
     */
    public interface TeamItemInterface {
    	public void configureItem(TeamItemCategory tic);
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
       // Get the data item for this position
       final TeamItemCategory item = getItem(position);
       // Check if an existing view is being reused, otherwise inflate the view
       if (convertView == null) {
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.teamcategory, parent, false);
       }
       //  Populate the data into the template view using the data object
       TextView tvName = (TextView) convertView.findViewById(R.id.title);
       TextView description = (TextView) convertView.findViewById(R.id.description);
       ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
       Button config = (Button) convertView.findViewById(R.id.configure);
       // Rebinding the listener on every call keeps a recycled row tied to the category now at its
       // position.
       config.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			listener.configureItem(item);
		}
    	   
       });
       tvName.setText(String.valueOf(item.Name));
       description.setText(String.valueOf(item.Description));
       // A new loader is started on each bind, including when a row is recycled.
       ImagePreloader prel = new ImagePreloader(icon);
       
       prel.execute(KolData.get().getGameDomain() + "/static" + item.Icon);

       // Return the completed view to render on screen
       return convertView;
   }
}
