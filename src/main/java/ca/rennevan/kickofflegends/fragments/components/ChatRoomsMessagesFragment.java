/*
 * Shows and sends the messages of one chat room, named by its id, as a child of
 * ChatRoomsMainFragment. View creation builds the adapter without a room and wires the back
 * button, the send button and the keyboard's send action. onResume then fetches the room from
 * ChatMgr, clears its unread count, hands it to the adapter, and registers friendship and ChatMgr
 * listeners that refresh the list and header. It relies on onCreateView having run first, since it
 * uses the adapter, and onPause removes the ChatMgr listener while the base clears the friendship
 * one.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.ChatRoomsMessagesAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.ChatMgr;
import ca.rennevan.kickofflegends.tools.DataMgr;

import com.joanzapata.iconify.widget.IconButton;

public class ChatRoomsMessagesFragment extends KolBaseFragment {

    private static final String MY_USER_ID = "MY_USER_ID";
    private static final String I_AM_ADMIN = "I_AM_ADMIN";
    private static final String ROOM_ID = "ROOM_ID";

    private int myUserId;
    private boolean iAmAdmin;
    private String roomId;
    private ChatRoomsMessagesAdapter chatRoomsMessagesAdapter;
    private ChatMgr.Listener chatMgrListener;
    private EditText messageEditView;

    /**
     * Set by the friendship listener; null until its first callback.
     */
    private KolData.FriendshipInfo friendshipInfo;
    private ViewGroup rootView;
    /**
     * Current Room object, replaced whenever ChatMgr reports a change for this room id.
     */
    private ChatMgr.Room room;
    private IconButton sendImage;

    public static ChatRoomsMessagesFragment newInstance(int myUserId, String roomId, boolean iAmAdmin) {
        ChatRoomsMessagesFragment fragment = new ChatRoomsMessagesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MY_USER_ID, myUserId);
        bundle.putString(ROOM_ID, roomId);
        bundle.putBoolean(I_AM_ADMIN, iAmAdmin);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Bundle args = getArguments();
        myUserId = args.getInt(MY_USER_ID);
        roomId = args.getString(ROOM_ID);
        iAmAdmin = args.getBoolean(I_AM_ADMIN);
        friendshipInfo = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        room = kolData.chatMgr.getRoom(roomId);
        // Opening the room counts as reading it, so its unread count is cleared, and the host's
        // menu is rebuilt so that its chat badge shows the drop.
        kolData.chatMgr.resetCntUnreadMessage(roomId);
        getActivity().invalidateOptionsMenu();
        // The adapter was built with a null room in onCreateView and receives the room here on
        // every resume.
        chatRoomsMessagesAdapter.setRoom(room);

        dataListeners.add(kolData.myFriendships.addListener(new DataMgr.OnChanged<KolData.FriendshipInfo>() {
            @Override
            public void onDataChanged(KolData.FriendshipInfo info) {
                friendshipInfo = info;
                chatRoomsMessagesAdapter.setFriendshipInfo(info);
                chatRoomsMessagesAdapter.notifyDataSetChanged();
                updateWidgets();
            }
        }));

        chatMgrListener = new ChatMgr.Listener() {
            @Override
            public void onRoomChanged(ChatMgr.Room room) {

                // The listener hears about every room, so only changes to this fragment's room id
                // are applied; TextUtils.equals also copes with null ids.
                if(TextUtils.equals(room.getRoomId(), roomId)){
                    ChatRoomsMessagesFragment.this.room = room;
                    chatRoomsMessagesAdapter.setRoom(ChatRoomsMessagesFragment.this.room);
                    chatRoomsMessagesAdapter.notifyDataSetChanged();
                    updateWidgets();
                    // New messages arriving while the room is open are counted as read at once.
                    kolData.chatMgr.resetCntUnreadMessage(roomId);
                }
            }

            @Override
            public void onRoomDeleted(ChatMgr.Room room) {

            }
        };

        kolData.chatMgr.addListener(chatMgrListener);
    }

    @Override
    public void onPause() {
        kolData.chatMgr.removeListener(chatMgrListener);
        chatMgrListener = null;

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_chat_room_messages, container, false);

        // No room yet; onResume supplies it.
        chatRoomsMessagesAdapter = new ChatRoomsMessagesAdapter(getActivity(), myUserId, null);
        ListView chatMessagesView = (ListView) rootView.findViewById(R.id.message_list);
        chatMessagesView.setAdapter(chatRoomsMessagesAdapter);

        IconButton backImage = (IconButton)rootView.findViewById(R.id.back_to_list);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackSelected();
            }
        });

        sendImage = (IconButton)rootView.findViewById(R.id.send_message);
        messageEditView = (EditText)rootView.findViewById(R.id.message_to_send);
        sendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty input is skipped; text of spaces has a nonzero length and is sent.
                if(messageEditView.getText().length() > 0) {
                    kolData.chatMgr.sendMessage(roomId, messageEditView.getText().toString());
                    messageEditView.setText("");
                }
            }
        });

        messageEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action sends like the button, then hides the keyboard and
                // returns true to consume the event; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if(messageEditView.getText().length() > 0) {
                        kolData.chatMgr.sendMessage(roomId, messageEditView.getText().toString());
                        messageEditView.setText("");
                    }
                    // The keyboard is hidden even when nothing was sent.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEditView.getWindowToken(), 0);
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }

    private void onBackSelected() {
        ChatRoomsMainFragment parent = (ChatRoomsMainFragment)this.getParentFragment();
        parent.onBackSelected();

    }

    /**
     * Header title: ids containing "game-" get the fixed game-chat title, others a name from
     * KolData for this user. The status line is blanked and input enabled; it runs only from the
     * listeners, so the header is set on the first callback.
     */
    private void updateWidgets() {
        String roomName;
        if (roomId.contains("game-"))
            roomName = getString(R.string.CHAT_GAME_CHAT);
        else
            roomName = kolData.getChatRoomName(roomId, myUserId);

        ((TextView)rootView.findViewById(R.id.user_name)).setText(roomName);
        ((TextView)rootView.findViewById(R.id.user_status)).setText("");

        messageEditView.setEnabled(true);
        sendImage.setEnabled(true);

    }
}
