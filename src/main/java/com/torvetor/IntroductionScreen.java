/*
 * Shows the start screen and leaves for Dashboard when ok_got_it is tapped. A touch listener sets
 * the button background on press and release, then lets the click listener do the navigation.
 */
package com.torvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class IntroductionScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);

        final TextView ok_got_it = (TextView) findViewById(R.id.ok_got_it);
        ok_got_it.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ok_got_it.setBackgroundResource(R.drawable.ok_got_it);
                        break;
                    case MotionEvent.ACTION_UP:
                        ok_got_it.setBackgroundResource(R.drawable.ok_got_it);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still
                // receives the tap.
                return false;
            }
        });
        ok_got_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(IntroductionScreen.this, Dashboard.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // finishAffinity closes this screen and the activities below it in the task that
                // share its affinity, so back does not return here.
                finishAffinity();
            }
        });
    }
}
