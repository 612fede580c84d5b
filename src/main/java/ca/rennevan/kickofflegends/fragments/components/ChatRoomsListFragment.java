/*
 * Lists the user's chat rooms, most recent first, as a child of ChatRoomsMainFragment, to which it
 * forwards room picks and the add-room button. Each view creation copies the rooms from the shared
 * ChatMgr and sorts them by received sequence number, descending. Between onResume and onPause a
 * ChatMgr listener keeps that copy current by moving changed rooms to the top and removing deleted
 * ones, while friendship data from myFriendships is pushed into the adapter.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.ChatRoomsListAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.ChatMgr;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatRoomsListFragment extends KolBaseFragment {

    private static final String MY_USER_ID = "MY_USER_ID";

    private ListView chatRoomsListView;
    private ChatRoomsListAdapter chatRoomsListAdapter;
    private List<ChatMgr.Room> arrayOfRooms;
    private ChatMgr.Listener chatMgrListener;
    private TextView emptyListView;

    private int myUserId;

    /**
     * The user id travels in the arguments so a recreated fragment gets it back in onCreate.
     */
    public static ChatRoomsListFragment newInstance(int myUserId) {

        ChatRoomsListFragment fragment = new ChatRoomsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MY_USER_ID, myUserId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        myUserId = getArguments().getInt(MY_USER_ID);
        // One list per fragment instance; the adapter and the click handler use this same object,
        // so edits followed by notifyDataSetChanged show in the view.
        arrayOfRooms = new ArrayList<ChatMgr.Room>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Local copy of the manager's rooms, taken anew with each view. The chat listener added in
        // onResume keeps it in step.
        arrayOfRooms.clear();
        arrayOfRooms.addAll(kolData.chatMgr.getRooms());

        Collections.sort(arrayOfRooms, new Comparator<ChatMgr.Room>() {
            public int compare(ChatMgr.Room c1, ChatMgr.Room c2) {
                // Higher sequence number first: with 12 and 5 the result is 5 - 12 = -7 when c1
                // holds 12, so that room sorts ahead.
                return c2.getRxSeqNum()- c1.getRxSeqNum();
            }
        });

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_chat_room_list, container, false);

        chatRoomsListView = (ListView)rootView.findViewById(R.id.chatRoomList);
        chatRoomsListAdapter = new ChatRoomsListAdapter(getActivity(), myUserId, arrayOfRooms);

        // The empty view is shown whenever the adapter has no rooms.
        chatRoomsListView.setEmptyView(rootView.findViewById(R.id.emptyListView));

        chatRoomsListView.setAdapter(chatRoomsListAdapter);
        chatRoomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexing arrayOfRooms by position works because the adapter is built on this
                // same list.
                onRoomSelected(arrayOfRooms.get(position));
            }
        });

        View addRoomBt = rootView.findViewById(R.id.addRoomBt);
        addRoomBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddRoom();
            }
        });

        return rootView;
    }

    private void onRoomSelected(ChatMgr.Room room)
    {
        // The parent cast requires hosting as a child of ChatRoomsMainFragment; any other parent
        // throws ClassCastException.
        ChatRoomsMainFragment parent = (ChatRoomsMainFragment)this.getParentFragment();
        parent.onRoomSelected(room);
    }
    private void onAddRoom() {
        ChatRoomsMainFragment parent = (ChatRoomsMainFragment)this.getParentFragment();
        parent.onAddRoom();
    }

    @Override
    public void onResume() {
        super.onResume();

        dataListeners.add(kolData.myFriendships.addListener(new DataMgr.OnChanged<KolData.FriendshipInfo>() {
            @Override
            public void onDataChanged(KolData.FriendshipInfo info) {
                chatRoomsListAdapter.setFriendshipInfo(info);
            }
        }));

        chatMgrListener = new ChatMgr.Listener() {
            @Override
            public void onRoomChanged(ChatMgr.Room room) {
                // Removing and then inserting at index 0 moves a known room to the top or adds a
                // new one there; removal matches by Room equality.
                arrayOfRooms.remove(room);
                arrayOfRooms.add(0, room);
                chatRoomsListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRoomDeleted(ChatMgr.Room room) {
                arrayOfRooms.remove(room);
                chatRoomsListAdapter.notifyDataSetChanged();
            }
        };

        // Registered after the view exists because the callbacks touch the adapter; onPause
        // removes it again.
        kolData.chatMgr.addListener(chatMgrListener);
    }

    @Override
    public void onPause() {
        // The chat listener is removed here, and the friendship listener is cleared by the base
        // onPause.
        kolData.chatMgr.removeListener(chatMgrListener);
        chatMgrListener = null;
        super.onPause();
    }
}
