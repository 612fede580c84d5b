/*
 * Builds one row per friend User: avatar, star count with an icon, full name, team name and
 * localized status. Tapping a row wraps the friend in a new Team and passes it to the Listener.
 * Avatar values that start with "http" are used as given; any other value is appended to the game
 * domain with a slash.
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
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Team;
import ca.rennevan.kickofflegends.models.User;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class FriendAdapter extends ArrayAdapter<User> {
    public interface Listener {
        void onFriendSelected(Team team);
    }

    private Context mContext;
    private KolData kolData = KolData.get();
    private Listener listener;

    public FriendAdapter(Context context, List<User> users, Listener listener) {
        super(context, 0, users);
        mContext = context;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listener below uses this row's friend.
        final User friend = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.friendrow, parent, false);
        }

        AvatarView profileImage = (AvatarView) convertView.findViewById(R.id.profileImage);
        IconTextView icon = (IconTextView) convertView.findViewById(R.id.teamStars);
        TextView playerName = (TextView) convertView.findViewById(R.id.title);
        TextView teamName = (TextView) convertView.findViewById(R.id.text);
        TextView friendStatus = (TextView) convertView.findViewById(R.id.friend_status);

        // Click listener
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new Team is built on each tap from the friend captured at bind time.
                Team team = new Team(friend);
                listener.onFriendSelected(team);
            }
        });

        // Iconify markup puts a 36dp stars icon before the count.
        icon.setText("{md-stars 36dp} " + friend.Stars.toString());
        playerName.setText(friend.Firstname + " " + friend.Lastname);
        teamName.setText(friend.Teamname);
        friendStatus.setText(statusToText(friend.Status));

        // A relative value such as "img/a.png" becomes the game domain plus "/img/a.png".
        if (friend.Avatar.startsWith("http")) {
            profileImage.setAvatarUri(friend.Avatar);
        } else {
            profileImage.setAvatarUri(KolData.getGameDomain() + "/" + friend.Avatar);
        }

        return convertView;
    }

    /**
     * A null status, or one with no resource id (a negative result), gives an empty string;
     * otherwise the localized text is returned.
     */
    String statusToText(String status) {
        if (status == null) {
            return "";
        }
        int resId = User.getStatusResId(status);
        if (resId < 0) {
            return "";
        }

        return this.mContext.getString(resId);
    }
}
