package com.torvetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.model.UserSession;

/**
 * Settings of the public share being made: its expiry, picked on SetTimer's days, hours and
 * minutes pages. The choice is kept under arg01, arg11 and arg21 (PublicShareActivity removes
 * them once the share is done), so reopening the settings shows it again, and it is sent as the
 * expiry of the file being shared.
 */
public class ShareSettings extends SetTimer {

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
        // SetTimer starts its pages from these long extras.
        getIntent().putExtra("d", (long) prefs.getInt("arg01", GlobalConstants.SHARE_DAYS_DEFAULT));
        getIntent().putExtra("h", (long) prefs.getInt("arg11", GlobalConstants.SHARE_HOURS_DEFAULT));
        getIntent().putExtra("m", (long) prefs.getInt("arg21", GlobalConstants.SHARE_MINUTES_DEFAULT));
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.set_timer) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("arg01", DaysFragment.args.getInt("days"));
            editor.putInt("arg11", HourFragment.args.getInt("hours"));
            editor.putInt("arg21", MinuteFragment.args.getInt("minutes"));
            editor.commit();
            // SetTimer PUTs the expiry to /file/<id> when "flag" is set; the id is known only
            // once the upload has answered.
            String fileId = UserSession.getInstance().getCurrentlySharingFileId();
            getIntent().putExtra("id", fileId);
            getIntent().putExtra("flag", fileId != null);
        }
        return super.onOptionsItemSelected(item);
    }
}
