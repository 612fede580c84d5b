package ca.rennevan.kickofflegends.custom_views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ca.rennevan.kickofflegends.tools.PicassoHelpers.CircleTransform;

import com.squareup.picasso.Picasso;

/**
 * Image view that loads its picture through Picasso and crops it to a circle.
 */
public class AvatarView extends ImageView {

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAvatarUri(String avatarUri) {
        // in case the old url is still loading, cancel it
        cancelLoad();

        // A null or empty URI (a user with no avatar) leaves the view empty, because cancelLoad
        // has already cleared it.
        if (avatarUri != null && !avatarUri.isEmpty()) {
            Picasso.with(getContext()).load(avatarUri).transform(new CircleTransform()).into(this);
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Cancel first so a pending URI load cannot replace this resource image when it finishes.
        cancelLoad();

        Picasso.with(getContext()).load(resId).transform(new CircleTransform()).into(this);
    }

    private void cancelLoad() {
        Picasso.with(getContext()).cancelRequest(this);
        // remove old image in case it's being reused
        setImageDrawable(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancel before detaching so a late result is not delivered into a view that has left the
        // window.
        cancelLoad();
        super.onDetachedFromWindow();
    }
}
