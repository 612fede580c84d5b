package ca.rennevan.kickofflegends.tools;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads an image from a URL into its view. Picasso downloads it in the background, caches it, and drops a
 * load whose view was given another one meanwhile (recycled list rows).
 */
public class ImagePreloader {
    private final ImageView target;

    public ImagePreloader(ImageView target) {
        this.target = target;
    }

    public void execute(String url) {
        Picasso.with(target.getContext()).load(url).into(target);
    }
}
