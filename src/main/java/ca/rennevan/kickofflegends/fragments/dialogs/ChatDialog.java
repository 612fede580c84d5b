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
        ChatDialog menu   = new ChatDialog();

        menu.myUserId  = myUserId;
        menu.iAmAdmin  = iAmAdmin;
        menu.roomId    = null;
        menu.callback  = listener;

        return menu;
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
        ChatDialog menu = new ChatDialog();
        menu.myUserId = myUserId;
        menu.iAmAdmin = iAmAdmin;
        menu.roomId = roomId;
        menu.callback = listener;

        return menu;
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
