// Stand-in for easyandroidanimations' FadeInAnimation (a library no registry serves): shows the
// view and fades it in.
package com.easyandroidanimations.library;

import android.view.View;

public class FadeInAnimation {
    private final View view;

    public FadeInAnimation(View view) {
        this.view = view;
    }

    public void animate() {
        // A fade-out still running is stopped, so its end does not hide the view again.
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(500);
    }
}
