/*
 * Builds one row per chat room: a title, the avatar of the first participant who is not the
 * current user, a preview of the last message and the unread count. Previews of the user's own
 * messages go through a format string that the constructor loads once.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.custom_views.ImageWithIndicatorView;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.User;
import ca.rennevan.kickofflegends.tools.ChatMgr;

import java.util.List;

/**
 * Array adapter to populate the list of chat rooms on the home chat screen.
 */
public class ChatRoomsListAdapter  extends ArrayAdapter<ChatMgr.Room> {
    private Context mContext;
    private int myUserId;
    private KolData.FriendshipInfo friendshipInfo;
    /**
     * Format string applied with the last message's text as its only argument.
     */
    String youFmt;

    public ChatRoomsListAdapter(Context context, int myUserId, List<ChatMgr.Room> rooms) {
        super(context, 0, rooms);
        this.myUserId = myUserId;
        friendshipInfo = null;
        youFmt = context.getString(R.string.CHAT_YOUR_MESSAGE_FMT);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMgr.Room room = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_rooms_list_item, parent, false);
        }

        // Extract room name
        String roomName = room.getRoomId().contains("game-") ? getContext().getString(R.string.CHAT_GAME_CHAT) :
                room.getRoomName(this.myUserId);

        // Get users in the room
        User[] users = room.getParticipants();

        // Find avatar of the first user in the room who is not me
        String avatar = null;
        // The avatar == null check keeps the first match even though the loop scans every
        // participant; if every participant is the current user, avatar stays null.
        for (int i = 0; i < users.length; i++) {
            if (users[i].UserId != this.myUserId && avatar == null) {
                avatar = users[i].Avatar;
            }
        }

        // Set all infos in the chat line view
        AvatarView avatarView = (AvatarView) convertView.findViewById(R.id.avatar);
        avatarView.setAvatarUri(avatar);
        TextView userName = (TextView) convertView.findViewById(R.id.user_name);
        userName.setText(roomName);

        ChatMgr.ChatMessage lastMessage = room.getLastMessage();
        // No last message gives an empty preview; the user's own message is wrapped by youFmt and
        // anyone else's is shown as is.
        String sContent = lastMessage == null ? "" :
                (this.myUserId == lastMessage.getFromUserId() ?
                        String.format(this.youFmt, lastMessage.getMessage()) :
                        lastMessage.getMessage()
                );

        final TextView tvContent = (TextView) convertView.findViewById(R.id.message_content);
        tvContent.setText(sContent);

        ImageWithIndicatorView countView = (ImageWithIndicatorView) convertView.findViewById(R.id.countUnreadMessages);
        // Set on every bind so a reused row gets this room's count.
        countView.setCount(room.getCntUnreadMessage());
        return convertView;
    }

    public void setFriendshipInfo(KolData.FriendshipInfo friendshipInfo) {
        this.friendshipInfo = friendshipInfo;
    }
}
