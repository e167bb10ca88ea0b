package by.evmetia.tsd.ui.global.extentions;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Animations of a view.
 */
public class ViewExtentions {

    private final View view;

    public ViewExtentions(View view) {
        this.view = view;
    }

    /**
     * Turns the view about its centre, endlessly, until its animation is cleared.
     */
    public void startRotateAnimation() {
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }
}
