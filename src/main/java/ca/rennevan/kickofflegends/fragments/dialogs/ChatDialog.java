package ca.rennevan.kickofflegends.fragments.dialogs;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.components.ChatRoomsMainFragment;

/**
 * Dialog to display the chat component
 */
public class ChatDialog extends DialogFragment {

    private static final String MY_USER_ID = "MY_USER_ID";
    private static final String I_AM_ADMIN = "I_AM_ADMIN";
    private static final String ROOM_ID = "ROOM_ID";

    private boolean                     iAmAdmin;
    private String                      roomId;
    private int                         myUserId;
    private Listener                    callback;

    /**
     * Called when the dialog is created
     */
    public interface Listener
    {
        void onDialogCreated();
    }

    /**
     * Creates a new instance with only a callback
     * @param myUserId The user id of this user
     * @param iAmAdmin Whether this user is an app admin or not
     * @param listener The listener callback
     * @return The fragment
     */
    public static ChatDialog newInstance(int myUserId, boolean iAmAdmin,
                                         Listener listener)
    {
        ChatDialog dialog = new ChatDialog();

        dialog.myUserId  = myUserId;
        dialog.iAmAdmin  = iAmAdmin;
        dialog.roomId    = null;
        dialog.callback  = listener;

        return dialog;
    }

    /**
     * Creates a new instance with a current room ID
     * and callback. This room ID will be opened
     * when the dialog is created
     * @param myUserId The user id of this user
     * @param iAmAdmin Whether this user is an app admin or not
     * @param roomId The room to open
     * @param listener The listener callback
     * @return The fragment
     */
    public static ChatDialog newInstance(int myUserId, boolean iAmAdmin,
                                          String roomId, Listener listener)
    {
        ChatDialog dialog = new ChatDialog();
        dialog.myUserId = myUserId;
        dialog.iAmAdmin = iAmAdmin;
        dialog.roomId = roomId;
        dialog.callback = listener;

        return dialog;
    }

    /**
     * A dialog rebuilt by the system (a rotation, a restored process) gets back the user, admin
     * flag and room that it was opened with. The callback is not kept.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        if (state != null)
        {
            myUserId = state.getInt(MY_USER_ID);
            iAmAdmin = state.getBoolean(I_AM_ADMIN);
            roomId   = state.getString(ROOM_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putInt(MY_USER_ID, myUserId);
        state.putBoolean(I_AM_ADMIN, iAmAdmin);
        state.putString(ROOM_ID, roomId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle state)
    {
        FrameLayout layout = (FrameLayout) inflater.inflate
            (
                R.layout.in_game_chat_dialog,
                parent,
                false
            );

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedState){
        super.onActivityCreated(savedState);
        if (callback != null)
            callback.onDialogCreated();

        Rect rect = new Rect();
        Window window = getActivity().getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        float widthRatio  = 0.6f;
        float heightRatio = 0.9f;

        int width  = (int) (rect.width() * widthRatio);
        int height = (int) (rect.height() * heightRatio);

        getDialog().getWindow().setLayout(width, height);

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        ChatRoomsMainFragment fragment  = ChatRoomsMainFragment.newInstance
            (
                myUserId,
                iAmAdmin,
                roomId
            );

        transaction.replace
            (
                R.id.in_game_chat_dialog_fragment_container,
                fragment
            );

        transaction.commit();
    }
}
