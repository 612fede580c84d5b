/*
 * Container for the chat feature that shows one child at a time in its content area: the room
 * list, one room's messages, or a friend picker for a new room. Children call back onRoomSelected,
 * onBackSelected and onAddRoom through getParentFragment, and each call builds a new child from
 * the user id and admin flag held in the arguments. The first child depends on whether a room id
 * was passed. None of these transactions is added to the back stack, so the system Back button
 * does not step between children.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.FriendAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.Team;
import ca.rennevan.kickofflegends.tools.ChatMgr;

public class ChatRoomsMainFragment extends KolBaseFragment {

    private static final String MY_USER_ID = "MY_USER_ID";
    private static final String I_AM_ADMIN = "I_AM_ADMIN";
    private static final String INITIAL_ROOM_ID = "INITIAL_ROOM_ID";

    private int myUserId;
    private boolean iAmAdmin;
    private String initialRoomId;
    private ViewGroup rootView;

    public static ChatRoomsMainFragment newInstance(int myUserId, boolean iAmAdmin)
    {
        // Without a room id the container opens on the room list.
        return newInstance(myUserId, iAmAdmin, null);
    }

    public static ChatRoomsMainFragment newInstance(int myUserId, boolean iAmAdmin, String initialRoomId)
    {
        ChatRoomsMainFragment fragment = new ChatRoomsMainFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MY_USER_ID, myUserId);
        bundle.putBoolean(I_AM_ADMIN, iAmAdmin);
        // A null room id is stored as such; onCreate reads it back as null and the list is shown.
        bundle.putString(INITIAL_ROOM_ID, initialRoomId);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Bundle args = getArguments();
        myUserId = args.getInt(MY_USER_ID);
        iAmAdmin = args.getBoolean(I_AM_ADMIN);
        initialRoomId = args.getString(INITIAL_ROOM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_chat_room_main, container, false);
        // Each view creation commits a replace, so a recreated view starts again at the initial
        // child.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Nested fragments will use getChildFragmentManager of this fragment.
        if(initialRoomId == null) {
            fragmentTransaction.replace(R.id.content, ChatRoomsListFragment.newInstance(myUserId));
        } else {
            fragmentTransaction.replace(R.id.content, ChatRoomsMessagesFragment.newInstance(myUserId, initialRoomId, iAmAdmin));
        }
        fragmentTransaction.commit();

        return rootView;
    }

    public void onRoomSelected(ChatMgr.Room room)
    {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Forward steps slide in from the right; onBackSelected uses the platform slides in the
        // other direction.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        fragmentTransaction.replace(R.id.content, ChatRoomsMessagesFragment.newInstance(myUserId, room.getRoomId(), iAmAdmin));
        fragmentTransaction.commit();
    }

    public void onBackSelected()
    {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content, ChatRoomsListFragment.newInstance(myUserId));
        fragmentTransaction.commit();
    }

    public void onAddRoom()
    {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
        // Picking a friend asks ChatMgr to create a room whose only given member is that friend's
        // user id; this fragment does not switch away from the picker afterwards.
        fragmentTransaction.replace(R.id.content, FriendListFragment.newInstance(new FriendAdapter.Listener() {
            @Override
            public void onFriendSelected(Team friend) {
                ChatMgr.createRoom(new int[] { friend.UserId });
            }
        }));
        fragmentTransaction.commit();



    }
}
