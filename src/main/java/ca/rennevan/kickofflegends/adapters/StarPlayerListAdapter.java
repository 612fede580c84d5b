/*
 * Shows the star players a user can buy as list rows and filters and sorts them through the nested
 * filter. The filter keeps each source player the condition evaluator accepts, sorts the kept
 * players by the current order field and direction, then replaces the adapter's contents with the
 * result. Each row enables its buy button only when the assets stored by setAssets cover both the
 * player's cost and its star requirement. Call setAssets before rows are drawn, because rows read
 * the stored values when they are bound.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.delegates.PlayerListDelegate;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;
import ca.rennevan.kickofflegends.models.PositionLabels;
import ca.rennevan.kickofflegends.models.StarPlayer;
import ca.rennevan.kickofflegends.tools.ContextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class StarPlayerListAdapter extends PlayerListDelegate.Adapter<StarPlayer> {
	public static interface Listener {
		void buyStarPlayer(int starPlayerId);
	}
	
	/**
	 * Filter whose matching rule comes from the star-player condition evaluator and whose ordering
	 * comes from the inherited order field and direction.
	 */
	private class StarPlayerFilter extends PlayerListDelegate.Adapter.PlayerFilter<StarPlayer, PlayerFilterCondition.StarPlayerFilterConditionEvaluator> {
	
		public StarPlayerFilter(List<StarPlayer> sourcePlayers) {
			super (sourcePlayers, new PlayerFilterCondition.StarPlayerFilterConditionEvaluator());
		}
		/**
		 * The constraint text is ignored. Only the evaluator decides which players are kept, so
		 * the whole source list is scanned on every run.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults results = new FilterResults();
			
			ArrayList<StarPlayer> filtered = new ArrayList<StarPlayer>();
			
			for (StarPlayer p: sourcePlayers) {
				if (filterConditionEvaluator.matches(p)) {
					filtered.add(p);
				}
			}
			
			Comparator<StarPlayer> sortComparator = getSortComparator();
			// A null comparator means the field is unknown or unset, and the filtered players then
			// keep their source order.
			if (sortComparator != null) {
				Collections.sort(filtered, sortComparator);
			}
				
			results.count = filtered.size();
			results.values = filtered;
			
			return results;
		}
		/**
		 * Clearing first makes an empty result leave an empty list rather than the previous rows.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			
			clear();
			if (results.count > 0) {
				addAll((ArrayList<StarPlayer>) results.values);
			}
			
		}
		/**
		 * Maps "age", "average" and "cost" to a comparator on that field, with the arguments
		 * swapped for descending order. Any other value, including null, returns null.
		 */
		private Comparator<StarPlayer> getSortComparator() {
			
			Comparator<StarPlayer> comparator = null;
				
			
			if ("age".equals(orderField)) {
				if (orderAscending) {
					comparator = new Comparator<StarPlayer>() {
						@Override
						public int compare(StarPlayer p1, StarPlayer p2) {
							return p1.age.compareTo(p2.age);
						}
					};
				}
				else {
					comparator = new Comparator<StarPlayer>() {
						@Override
						public int compare(StarPlayer p1, StarPlayer p2) {
							return p2.age.compareTo(p1.age);
						}
					};
				}
			}
			else if ("average".equals(orderField)) {
				if (orderAscending) {
					comparator = new Comparator<StarPlayer>() {
						@Override
						public int compare(StarPlayer p1, StarPlayer p2) {
							return p1.average.compareTo(p2.average);
						}
					};
				}
				else {
					comparator = new Comparator<StarPlayer>() {
						@Override
						public int compare(StarPlayer p1, StarPlayer p2) {
							return p2.average.compareTo(p1.average);
						}
					};
				}
				
			}
			else if ("cost".equals(orderField)) {
				if (orderAscending) {
					comparator = new Comparator<StarPlayer>() {
						@Override
						public int compare(StarPlayer p1, StarPlayer p2) {
							return p1.cost.compareTo(p2.cost);
						}
					};
				}
				else {
					comparator = new Comparator<StarPlayer>() {
						@Override
						public int compare(StarPlayer p1, StarPlayer p2) {
							return p2.cost.compareTo(p1.cost);
						}
					};
				}
			}
			return comparator;
		}
	}
	
	/**
	 * Player assets compared against each row's cost and star requirement. Both default to 0, so
	 * before setAssets is called every player with a positive cost or star count shows as
	 * unaffordable.
	 */
	private int millions;
	private int starCount;
	private Context mContext;
	private Listener listener;
	
	public StarPlayerListAdapter(Context context, Listener listener) {
        super(context, 0, new ArrayList<StarPlayer>());
        
        this.mContext = context;
        this.listener = listener;
    }
	
	/**
	 * Only stores the values and does not redraw. Rows already on screen keep their old enabled
	 * state until they are bound again.
	 */
	public void setAssets(int starCount, int millions) {
		this.starCount = starCount;
		this.millions = millions;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	// Get the data item for this position
		final StarPlayer player = getItem(position);    
		
		if (convertView == null) {
		     convertView = LayoutInflater.from(getContext()).inflate(R.layout.star_player_list_item, parent, false);
		     // The layout's own button background, put back when a recycled row turns affordable.
		     convertView.findViewById(R.id.buyBt).setTag(convertView.findViewById(R.id.buyBt).getBackground());
		 }

		 ImageView playerPicture = (ImageView) convertView.findViewById(R.id.playerPicture);
		 ImageView playerFlag = (ImageView) convertView.findViewById(R.id.playerFlag);
		 TextView playerAge = (TextView) convertView.findViewById(R.id.playerAge);
		 TextView title = (TextView) convertView.findViewById(R.id.starTitle);
		 TextView desc = (TextView) convertView.findViewById(R.id.starDesc);
		 TextView cost = (TextView) convertView.findViewById(R.id.cost);
		 TextView stars = (TextView) convertView.findViewById(R.id.stars);
		 TextView contract = (TextView) convertView.findViewById(R.id.contract);
		 TextView average = (TextView) convertView.findViewById(R.id.playerAverage);
		 
		 title.setText(player.title);
		 desc.setText(player.description + " (" + player.value +"%)");
		 // The last four characters of the avatar name are dropped before the "player" prefix is
		 // added, so "7.png" looks up "player7". An avatar shorter than four characters makes
		 // substring throw.
		 playerPicture.setImageResource(ContextHelper.getDrawableIdFromName(mContext,"player" + player.avatar.substring(0,player.avatar.length() - 4)));
		 playerFlag.setImageResource(ContextHelper.getDrawableIdFromName(mContext,player.country_name));
		 playerAge.setText(player.age.toString());
		 // Each of up to three position slots shows the translated label for that index of the
		 // positions array. A player with two positions hides the third slot.
		 setPreferedPos(convertView, player.positions, 0, R.id.playerPosition1);
		 setPreferedPos(convertView, player.positions, 1, R.id.playerPosition2);
		 setPreferedPos(convertView, player.positions, 2, R.id.playerPosition3);
		 cost.setText(player.cost.toString());
		 stars.setText(player.stars.toString());
		 average.setText(player.average.toString());
		 // The contract length is always shown as 5 seasons, followed by the player's salary.
		 contract.setText(5 + " " + mContext.getString(R.string.GENERIC_WORDS_SEASONS) + " / " +  player.salary + " " + mContext.getString(R.string.GENERIC_WORDS_SMALL_MILLIONS));
		 
		
		 final int id = player.id;
		 Button buyBt = (Button) convertView.findViewById(R.id.buyBt);
		 
		 //Set button enabled option based on if user can afford to buy them
		 buyBt.setEnabled(!(player.cost > millions || player.stars > starCount));

		 // Either shortfall blocks the purchase. For example, a cost of 3 with millions at 2
		 // disables the row even if there are enough stars. The click listener is attached only in
		 // the affordable branch.
		 if (player.cost > millions || player.stars > starCount) {
			buyBt.setBackgroundColor(mContext.getResources().getColor(R.color.millions));
			convertView.setEnabled(false);
		} else {
			// Restores the background saved in the tag at inflation, since a recycled row may
			// still carry the unaffordable color.
			buyBt.setBackground((Drawable) buyBt.getTag());
			convertView.setEnabled(true);
			buyBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.buyStarPlayer(id);
				}
			});
		}
		 return convertView;
	     
	 }
	/**
	 * Uses GONE rather than INVISIBLE so a missing position takes no space in the row.
	 */
	private void setPreferedPos(View convertView, JSONArray positions, int position, int playerPosition) {
		 TextView playerPosView = (TextView) convertView.findViewById(playerPosition);
		 if (position < positions.length()) {
			 String pos = positions.optString(position);
			 playerPosView.setText(PositionLabels.getLabelTranslated(getContext(), pos));
			 playerPosView.setVisibility(View.VISIBLE);
		 }
		 else
			 playerPosView.setVisibility(View.GONE);
	}


	/**
	 * Supplies the star-player filter, built over whichever list the caller passes in.
	 */
	@Override
	public PlayerListDelegate.Adapter.PlayerFilter<StarPlayer, PlayerFilterCondition.StarPlayerFilterConditionEvaluator> allocFilter(
			List<StarPlayer> filterFrom) {
		
		return new StarPlayerFilter(filterFrom);
	}
	
	
}
