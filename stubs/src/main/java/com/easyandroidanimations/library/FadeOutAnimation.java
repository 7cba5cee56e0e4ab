// Stand-in for easyandroidanimations' FadeOutAnimation (a library no registry serves): fades the
// view out, then makes it INVISIBLE, so it keeps its place and no longer takes touches.
package com.easyandroidanimations.library;

import android.view.View;

public class FadeOutAnimation {
    private final View view;

    public FadeOutAnimation(View view) {
        this.view = view;
    }

    public void animate() {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(500).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }
}
