package ca.rennevan.kickofflegends.extensions;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Makes a view click repeatedly while it is held: once on press, again after initialInterval, then every
 * normalInterval until release, cancel or reset(). Attaches itself as the view's touch listener.
 */
public class RepeatListener implements View.OnTouchListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialInterval;
    private final int normalInterval;
    private final View.OnClickListener clickListener;
    private View touchedView;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, normalInterval);
            clickListener.onClick(touchedView);
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View view, View.OnClickListener clickListener) {
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
        view.setOnTouchListener(this);
    }

    /** Stops the repetition until the next press. */
    public void reset() {
        handler.removeCallbacks(repeat);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = view;
                reset();
                handler.postDelayed(repeat, initialInterval);
                view.setPressed(true);
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                view.setPressed(false);
                return true;
        }
        return false;
    }
}
