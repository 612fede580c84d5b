/*
 * Shows one room's messages as chat bubbles. prepareChatLines turns the room into a list of
 * ChatLineInfo with one entry per message, marking whether the sender changed from the previous
 * message and whether the message came from someone other than the current user. getView uses
 * those two flags to choose the bubble drawable, tint, margins, padding, gravity and avatar
 * visibility. setRoom and setFriendshipInfo rebuild the whole list; colors and screen density are
 * read once in the constructor.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.User;
import ca.rennevan.kickofflegends.tools.ChatMgr;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomsMessagesAdapter extends BaseAdapter
{
    private Context context;
    private int myUserId;
    private KolData.FriendshipInfo friendshipInfo;
    private ChatMgr.Room room;
    private List<ChatLineInfo> chatLines;
    private int bubbleColorBackgroundLeft;
    private int bubbleColorTextLeft;
    private int bubbleColorBackgroundRight;
    private int bubbleColorTextRight;
    /**
     * Multiplier from dp to pixels; at density 2.0 a margin of 100 becomes 200 px.
     */
    private float displayDensity;

    public ChatRoomsMessagesAdapter(Context context, int myUserId, ChatMgr.Room room) {
        super();
        this.context = context;
        this.friendshipInfo = null;
        this.room = room;
        this.myUserId = myUserId;

        // Must run before any adapter call, because getCount reads chatLines.
        prepareChatLines();

        displayDensity = this.context.getResources().getDisplayMetrics().density;
        bubbleColorBackgroundLeft = ContextCompat.getColor(this.context, R.color.chat_bubble_background_left);
        bubbleColorTextLeft = ContextCompat.getColor(this.context, R.color.chat_bubble_text_left);
        bubbleColorBackgroundRight = ContextCompat.getColor(this.context, R.color.chat_bubble_background_right);
        bubbleColorTextRight = ContextCompat.getColor(this.context, R.color.chat_bubble_text_right);
    }

    @Override
    public int getCount() {
        return chatLines.size();
    }

    @Override
    public ChatLineInfo getItem(int i) {
        return chatLines.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids change whenever the list is rebuilt.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChatLineInfo chatLineInfo = getItem(i);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.chat_rooms_message_item, viewGroup, false);
        }

        String sContent = "";
        // Lines are joined with newlines; prepareChatLines puts one message in each line.
        for (final String message : chatLineInfo.messages) {
            if (sContent != "") {
                sContent += "\n";
            }
            sContent += message;
        }
        TextView tvContent = (TextView) view.findViewById(R.id.message_text);
        tvContent.setText(sContent);

        AvatarView avatarView = (AvatarView) view.findViewById(R.id.avatar);
        // The avatar is shown only on the first bubble of a run from another user, and only if it
        // is known. INVISIBLE rather than GONE keeps its space, so follow-up bubbles line up under
        // the first.
        if (chatLineInfo.avatar == null || !chatLineInfo.firsOfSequence || !chatLineInfo.onLeftSide) {
            avatarView.setVisibility(View.INVISIBLE);
        } else {
            avatarView.setAvatarUri(chatLineInfo.avatar);
            avatarView.setVisibility(View.VISIBLE);
        }

        // Set message bubble background and margins based on position in the UI.
        View container = (View)view.findViewById(R.id.text_container);
        Drawable background;
        // A first bubble uses the side drawable with a tail and 20/10 dp padding. Follow-up
        // bubbles use the plain drawable, 10/10 padding and an extra 10 dp margin on the sender's
        // side, for example left margins 10/100 instead of 0/100.
        if (chatLineInfo.firsOfSequence) {
            if (chatLineInfo.onLeftSide) {
                background = getBackgroundDrawable(R.drawable.chat_room_buble_left, bubbleColorBackgroundLeft);
                setLRMargins(container, 0, 100);
                setLRPadding(container, 20, 10);
                setLayoutGravity(view, Gravity.LEFT);
                tvContent.setTextColor(bubbleColorTextLeft);
            } else {
                background = getBackgroundDrawable(R.drawable.chat_room_buble_right, bubbleColorBackgroundRight);
                setLRMargins(container, 100, 0);
                setLRPadding(container, 10,20);
                setLayoutGravity(view, Gravity.RIGHT);
                tvContent.setTextColor(bubbleColorTextRight);
            }
        } else {
            if (chatLineInfo.onLeftSide) {
                background = getBackgroundDrawable(R.drawable.chat_room_buble, bubbleColorBackgroundLeft);
                setLRMargins(container, 10, 100);
                setLRPadding(container, 10,10);
                setLayoutGravity(view, Gravity.LEFT);
                tvContent.setTextColor(bubbleColorTextLeft);
            } else {
                background = getBackgroundDrawable(R.drawable.chat_room_buble, bubbleColorBackgroundRight);
                setLRMargins(container, 100, 10);
                setLRPadding(container, 10,10);
                setLayoutGravity(view, Gravity.RIGHT);
                tvContent.setTextColor(bubbleColorTextRight);
            }
        }
        container.setBackground(background);
        // Margins were changed on the existing params object, which does not trigger a layout pass
        // by itself.
        view.requestLayout();

        return view;
    }

    public void setFriendshipInfo(KolData.FriendshipInfo friendshipInfo) {
        this.friendshipInfo = friendshipInfo;
        prepareChatLines();
    }

    public void setRoom(ChatMgr.Room room) {
        this.room = room;
        prepareChatLines();
    }

    /**
     * Rebuilt from scratch each call; a null room leaves an empty list, so getCount returns 0.
     */
    private void prepareChatLines() {
        chatLines = new ArrayList<ChatLineInfo>();

        if (this.room == null) {
            return;
        }

        int cntMessages = this.room.getCntMessage();
        ChatLineInfo lastLine = null;
        for (int i = 0; i < cntMessages; i++) {
            ChatMgr.ChatMessage message = this.room.getMessage(i);

            ChatLineInfo chatLineInfo = new ChatLineInfo();
            chatLineInfo.userId = message.getFromUserId();
            // The avatar is filled only when friendship info is set and knows the sender;
            // otherwise it stays null and getView hides it.
            if (this.friendshipInfo != null) {
                User user = this.friendshipInfo.getUserById(message.getFromUserId());
                if (user != null) {
                    chatLineInfo.avatar = user.Avatar;
                }
            }
            chatLineInfo.messages.add(message.getMessage());

            // For senders A, A, B this gives true, false, true.
            chatLineInfo.firsOfSequence = lastLine == null || lastLine.userId != chatLineInfo.userId;
            // The current user's messages go on the right; everyone else's go on the left.
            chatLineInfo.onLeftSide = chatLineInfo.userId != this.myUserId;

            chatLines.add(chatLineInfo);

            lastLine = chatLineInfo;
        }
    }

    private Drawable getBackgroundDrawable(int drawableId, int color) {
        // mutate so the tint does not leak into other bubbles sharing the same resource
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        // MULTIPLY scales the drawable's pixel colors by the given color, tinting the bubble.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return  drawable;
    }

    /**
     * Values are in dp, multiplied by density and truncated; top and bottom margins are kept, and
     * nothing changes unless the params support margins.
     */
    private void setLRMargins(View v, int leftMarginImSecondaryUnit, int rightMarginInSecondaryUnit) {
        int leftMargin = (int)(leftMarginImSecondaryUnit * displayDensity);
        int rightMargin = (int)(rightMarginInSecondaryUnit * displayDensity);

        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            marginLayoutParams.setMargins(leftMargin, marginLayoutParams.topMargin,
                    rightMargin, marginLayoutParams.bottomMargin);
        }
    }

    private void setLRPadding(View v, int leftPaddingInSecondaryUnits, int rightPaddingInSecondaryUnits) {
        int leftPadding = (int)(leftPaddingInSecondaryUnits * displayDensity);
        int rightPadding = (int)(rightPaddingInSecondaryUnits * displayDensity);

        v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
    }
    /**
     * The item layout's root must be a LinearLayout, or this cast throws ClassCastException.
     */
    private void setLayoutGravity(View v, int gravity) {
        ((LinearLayout)v).setHorizontalGravity(gravity);
    }

    /**
     * Display data for one message row, built by prepareChatLines and read by getView.
     */
    private class ChatLineInfo {
        public ChatLineInfo() {
            messages = new ArrayList<String>();
            avatar = null;
        }
        public int userId;
        public List<String> messages;
        public boolean onLeftSide;
        public boolean firsOfSequence;
        public String avatar;
    }
}
