/*
 * Intro slide that shows the app's main menu entries in a grid. The grid adapter reads the static
 * items table, one cell per row in table order, where each row holds an icon drawable, a title
 * string and a second-line string resource.
 */
package ca.rennevan.kickofflegends.intros.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;

public class KolIntroMainMenuFragment extends KolIntroBaseFragment {
    public KolIntroMainMenuFragment() {
    }

    public static KolIntroMainMenuFragment newInstance () {
        return new KolIntroMainMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_main_menu, container, false);

        GridView menuGrid = (GridView) view.findViewById(R.id.grid_menu_items);
        menuGrid.setAdapter(new MenuItemsAdaptor());

        return view;
    }

    private class MenuItemsAdaptor extends BaseAdapter {

        @Override
        public int getCount() {
            // The cell count follows the table, so adding a row adds a grid cell with no other
            // change.
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id because the table has no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the view the grid hands back and inflates a new cell only when none is given.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.intro_main_menu_item, parent, false);
            }
            int[] item = items[position];

            ((ImageView) view.findViewById(R.id.ItemImage)).setImageResource(item[0]);
            ((TextView) view.findViewById(R.id.ItemTitle1)).setText(item[1]);
            // A zero third entry means there is no second line, and that text view is then not
            // set.
            if (item[2] != 0) {
                ((TextView) view.findViewById(R.id.ItemTitle2)).setText(item[2]);
            }
            return view;
        }
    }

    /**
     * Rows are {drawable id, title string id, second-line string id}; index 0 of each row feeds
     * the image, index 1 the first title and index 2 the second title.
     */
    static int[][] items = {
            { R.drawable.ic_dashboard_black_24px, R.string.TEMPLATE_PARTIALS_TOOLBAR_DASHBOARD, R.string.TUTO_MENU_TITLE2_DASHBOARD },
            { R.drawable.ic_group_black_24px, R.string.TEMPLATE_PARTIALS_TOOLBAR_TEAM, R.string.TUTO_MENU_TITLE2_TEAM },
            { R.drawable.ic_history_black_24px, R.string.TEMPLATE_PARTIALS_TOOLBAR_PREVIOUS_FIXTURES, R.string.TUTO_MENU_TITLE2_MATCHES },
            { R.drawable.ic_star_black_24px, R.string.TEMPLATE_PARTIALS_TOOLBAR_RANKING, R.string.TUTO_MENU_TITLE2_RANKING },
            { R.drawable.leagues, R.string.TEMPLATE_PARTIALS_TOOLBAR_LEAGUES, R.string.TUTO_MENU_TITLE2_LEAGUES },
            { R.drawable.shopping_cart, R.string.TEMPLATE_PARTIALS_TOOLBAR_MARKET, R.string.TUTO_MENU_TITLE2_MARKET },
            { R.drawable.ic_person_add_black_24px, R.string.TEMPLATE_PARTIALS_TOOLBAR_PLAYERS, R.string.TUTO_MENU_TITLE2_PLAYERS },
            { R.drawable.ic_face_black_24px, R.string.TEMPLATE_PARTIALS_DASHBOARD_FACEBOOK_INVITE, R.string.TUTO_MENU_TITLE2_INVITE }
    };
}
