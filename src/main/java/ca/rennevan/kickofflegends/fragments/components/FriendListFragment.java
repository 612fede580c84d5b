/*
 * Shows the user's connected friends in a list. onCreateView inflates a ListView and binds a
 * FriendAdapter to it over an empty list, passing along the listener given to newInstance.
 * onResume subscribes to the friendship data in kolData, and each change goes to updateFriends.
 * updateFriends keeps only users whose Connected flag is set and swaps them into the adapter. The
 * subscription handle is kept in dataListeners, which is shared with KolBaseFragment, rather than
 * in this class.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.FriendAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.User;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendListFragment extends KolBaseFragment {

    private ListView rootView;

    private List<User> arrayOfFriendsOnLine;


    /**
     * Set only through newInstance, so a fragment built with the no-argument constructor, as
     * Android does when it recreates fragments, hands null to the adapter.
     */
    private FriendAdapter.Listener friendAdaptorListener;

    public static FriendListFragment newInstance(FriendAdapter.Listener friendAdaptorListener)
    {
        FriendListFragment fragment = new FriendListFragment();
        fragment.friendAdaptorListener = friendAdaptorListener;
        return fragment;
    }

    public FriendListFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView =(ListView) inflater.inflate(R.layout.fragment_friend_list, container, false);

        // Starts empty; friends appear only once updateFriends runs from the friendship listener.
        arrayOfFriendsOnLine = new ArrayList<User>();

        FriendAdapter adapter = new FriendAdapter(getActivity(), arrayOfFriendsOnLine, friendAdaptorListener);
        rootView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered again on every resume, and the returned handle goes into dataListeners.
        dataListeners.add(kolData.myFriendships.addListener(new DataMgr.OnChanged<KolData.FriendshipInfo>() {
            @Override
            public void onDataChanged(KolData.FriendshipInfo friendshipInfo) {
                updateFriends(friendshipInfo.getConnectedFriends());
            }
        }));
        
        
    }

    @Override
    public void onPause()
    {
        popStatus();

        super.onPause();
    }

    private void updateFriends(HashMap<Integer , User> data)
    {
        // A fresh list on each update, filled below and then copied into the adapter through
        // addAll.
        arrayOfFriendsOnLine = new ArrayList<User>();

        final ListView lv = (ListView)rootView.findViewById(R.id.firendList);
        FriendAdapter adapter = (FriendAdapter) lv.getAdapter();
        User u;

        // Only connected users pass; for example, a map holding user 1 connected and user 2 not
        // connected leaves just user 1.
        for (Map.Entry<Integer, User> entry : data.entrySet()) {
            u = entry.getValue();
            if (u.Connected) {
                arrayOfFriendsOnLine.add(u);
            }
        }
        // Clearing before adding drops friends who went offline, and notifyDataSetChanged then
        // redraws the list.
        adapter.clear();
        adapter.addAll(arrayOfFriendsOnLine);
        adapter.notifyDataSetChanged();
    }
}
