package com.tordavan.blog.cache;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Shows a view temporarily and hides it later on the Handler's thread. The Handler is bound to the
 * looper of the thread that constructs this object.
 */
public final class FadeVisibility {

    private final Handler handler = new Handler();
    /**
     * A single reusable task, so that removeCallbacks can cancel a pending hide.
     */
    private final Runnable hideTask = new HideTask(this);

    private final Context context;
    /**
     * The view the pending hide acts on. Each call to showFor replaces it.
     */
    View view;

    /**
     * 
     * @param context the global Application
     */
    public FadeVisibility(final Context context) {
        this.context = context;
    }

    /**
     * Show the view for a set amount of time
     * 
     * @param view the view to show for the duration
     * @param duration the time to show the view in milliseconds
     */
    public void showFor(final View view, final long duration) {
        // A second call before the delay ends restarts the timer. Only the newest view is hidden,
        // and the earlier view stays visible.
        this.view = view;
        // cancel a pending hide
        this.handler.removeCallbacks(this.hideTask);
        // make view visible
        this.fadeIn(view);
        // hide the view after duration passed
        this.handler.postDelayed(this.hideTask, duration);
    }

    /**
     * 
     * @param view view to be hidden
     * @param keepSpace flag to keep the space used by the view for layout
     */
    public void hideView(final View view, final boolean keepSpace) {
        // Views that are already INVISIBLE or GONE are left as they are.
        if (this.isVisible(view)) {
            if (keepSpace) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 
     * @param view view to be tested
     * @return true if the visibility is set to View.VISIBLE, else false
     */
    public boolean isVisible(final View view) {
        return (View.VISIBLE == (view.getVisibility()));
    }

    /**
     * set the visibility to View.VISIBLE
     * 
     * @param view to show
     */
    public void show(final View view) {
        if (!this.isVisible(view)) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fade out the view
     * 
     * @param view to fade out
     * @param keepSpace is true if the space used by the view needs remains
     *        (View.Visibility = View.INVISIBLE) else is false
     */
    public void fadeOut(final View view, final boolean keepSpace) {
        if (this.isVisible(view)) {
            // The animation is attached just before the visibility change so that the view fades
            // out rather than vanishing.
            view.setAnimation(AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out));
            // make view invisible
            if (keepSpace) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fades in the view
     * 
     * @param view to fade in
     */
    public void fadeIn(final View view) {
        if (!this.isVisible(view)) {
            // The animation is set before the view is made VISIBLE, so the fade plays on the
            // view's first draw.
            view.setAnimation(AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);
        }
    }

}
