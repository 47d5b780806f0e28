/*
 * Hides a view with an exit animation while an attached list scrolls, and brings it back with an
 * enter animation once scrolling stops. Scroll events and the hide and show methods start the
 * animations, and the animation callbacks switch the view's visibility. The exiting flag is the
 * shared state: all four entry points check it, so neither animation starts twice in a row.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.zenrotro.quicktask.R;

public class FabScrollController implements AbsListView.OnScrollListener, Animation.AnimationListener {

    private View view;
    /**
     * Top offset in pixels of the first visible child at the last scroll event; starts at 0.
     */
    private int lastScrollTop;
    private boolean exiting;
    private Animation exitAnimation;
    private Animation enterAnimation;

    public FabScrollController(View view, Context context) {
        this.view = view;
        enterAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_enter);
        enterAnimation.setAnimationListener(this);
        exitAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_exit);
        exitAnimation.setAnimationListener(this);
        this.exiting = false;
        lastScrollTop = 0;
    }

    public void hide() {
        if (exiting == false) {
            view.startAnimation(exitAnimation);
            exiting = true;
        }
    }

    public void show() {
        if (exiting == true) {
            view.startAnimation(enterAnimation);
            exiting = false;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == enterAnimation) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == exitAnimation) {
            // Made invisible after the exit ends, so the view stays hidden and takes no touches.
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int top = 0;
        final View c = view.getChildAt(0);
        if (c == null) {
            // no child to measure, ignore
            return;
        } else {
            top = c.getTop();
        }

        // Any change of the first child's top hides the view, e.g. 0 to -12; a further move to -30
        // does nothing more since exiting is already true.
        if (lastScrollTop != top) {
            lastScrollTop = top;
            if (exiting == false) {
                this.view.startAnimation(exitAnimation);
                exiting = true;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && exiting == true) {
            this.view.startAnimation(enterAnimation);
            exiting = false;
        }
    }
}
