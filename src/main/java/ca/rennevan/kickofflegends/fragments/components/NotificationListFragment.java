package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.NotificationAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.KolNotification;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

/**
 * The right drawer's notification list. Rows and their buttons come from NotificationAdapter,
 * whose actions go to the host activity. It shows the shared notification node, the same one the
 * toolbar badge counts, so pushed refreshes reach both.
 */
public class NotificationListFragment extends KolBaseFragment {

    private static final String MY_TEAM_ID = "my_team_id";

    private int myTeamId;
    private NotificationAdapter adapter;

    public static NotificationListFragment newInstance(int myTeamId) {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        fragment.setArguments(args);
        return fragment;
    }

    public NotificationListFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myTeamId = getArguments().getInt(MY_TEAM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_notification_list, container, false);
        // The host activity implements NotificationAdapter.Listener.
        adapter = new NotificationAdapter(getActivity(), new ArrayList<KolNotification>(),
                (NotificationAdapter.Listener) getActivity(), myTeamId);
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        dataListeners.add(kolData.myNotifications.addListener(new DataMgr.OnChanged<ArrayList<KolNotification>>() {
            @Override
            public void onDataChanged(ArrayList<KolNotification> notifications) {
                adapter.clear();
                adapter.addAll(notifications);
                adapter.notifyDataSetChanged();
            }
        }));

        // Challenge rows offer "accept" only while games are left.
        dataListeners.add(kolData.me.addListener(new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me me) {
                if (adapter.setGameCount(me.getMyGameCount())) {
                    adapter.notifyDataSetChanged();
                }
            }
        }));

        dataListeners.add(kolData.myFriendships.addListener(new DataMgr.OnChanged<KolData.FriendshipInfo>() {
            @Override
            public void onDataChanged(KolData.FriendshipInfo friendshipInfo) {
                adapter.setFriendships(friendshipInfo);
            }
        }));

        // Deleting a notification refreshes nothing, so the list is reloaded each time it opens.
        kolData.updateMyNotifications();
    }
}
