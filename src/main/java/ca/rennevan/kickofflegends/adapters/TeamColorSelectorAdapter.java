/*
 * Supplies one team color selector view for each entry of a static table of three-color sets. The
 * table is built lazily on first use and shared by every instance, and getCount reports its size.
 * getView looks up the entry whose key equals the list position, which relies on the keys running
 * contiguously from 0. Items carry no data object, and each id is simply the position.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import ca.rennevan.kickofflegends.custom_views.TeamColorSelectorItemView;

import java.util.HashMap;

public class TeamColorSelectorAdapter extends BaseAdapter{
    private Context context;

    public TeamColorSelectorAdapter(Context context) {
        this.context = context;    
    }
    
    public int getCount()
    {
    	return getColorMap().size();
    }

    public Object getItem(int position)
    {
    	// Callers get no item object and must use the position, which is also the id and the key
    	// into the color table.
    	return null;
    }

    public long getItemId(int position)
    {
    	return position;
    }

    // create a new color selector view for each color set
        public View getView(int position, View convertView, ViewGroup parent) {
         
        	// Always builds a new view and ignores convertView. The three colors go to the
        	// selector view in stored order.
        	int[] colors = getColorMap().get(position);
        	
        	
                TeamColorSelectorItemView colorSelect = new TeamColorSelectorItemView(context,
                            colors[0], colors[1], colors[2]);
                
            
                //Height of 50dp converted to pixels
                int height = (int) (context.getResources().getDisplayMetrics().density * 50 + 0.5f);
                // A width of WRAP_CONTENT with weight 1.0 lets the row share space with its
                // siblings inside a LinearLayout parent. At a density of 2.0 the height comes to
                // 100 px (100.5 truncated).
                colorSelect.setLayoutParams(new LinearLayout.LayoutParams(
    					LinearLayout.LayoutParams.WRAP_CONTENT, 
    					height, 1.0f));
                

           

            return colorSelect;
    }
    
    // Three colors per selectable team color set
    private static HashMap<Integer, int[]> colorMap = null;
    /**
     * Populated on the first call and returned unchanged afterwards. Its 13 entries fix getCount
     * at 13.
     */
    private static HashMap<Integer, int[]> getColorMap() {
    	if (colorMap == null) {
    		colorMap = new HashMap<Integer, int[]>();
    		colorMap.put(0, new int[] {0x4B9AC0, 0xFFCE65, 0x35485C});
    		colorMap.put(1, new int[] {0xAC1648, 0xFFB005, 0x024499});
    		colorMap.put(2, new int[] {0x0066A4, 0xFFFFFF, 0xFE000C});
    		colorMap.put(3, new int[] {0x21386F, 0xFFFFFF, 0xBE2F37});
    		colorMap.put(4, new int[] {0x2EA651, 0xFFFFFF, 0x0006A3});
    		colorMap.put(5, new int[] {0x1542C2, 0xFFE611, 0x006A32});
    		colorMap.put(6, new int[] {0xB62225, 0xFFFFFF, 0x1D2F84});
    		colorMap.put(7, new int[] {0x5299C6, 0xF7C240, 0x60223B});
    		colorMap.put(8, new int[] {0xFFCC00, 0xFFFFFF, 0x1D1D1D});
    		colorMap.put(9, new int[] {0x7B868F, 0xFFFFFF, 0x0068B3});
    		colorMap.put(10, new int[] {0x1D1D1D, 0xFFF500, 0xB92C16});
    		colorMap.put(11, new int[] {0x6ABF41, 0xFFFFFF, 0x005595});
    		colorMap.put(12, new int[] {0xFEBE10, 0xFFFFFF, 0x00529F});
    	}
    	
    	return colorMap;
    }

}
