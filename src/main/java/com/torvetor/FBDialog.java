/*
 * Builds a Facebook share dialog from a caption, a message string resource, the link extra and a
 * fixed picture, then presents it.
 */
package com.torvetor;

import android.app.Activity;
import android.os.Bundle;

import com.torvetor.utils.AppUtils;
import com.facebook.widget.FacebookDialog;

public class FBDialog extends Activity {
    AppUtils au = AppUtils.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
                this)
                .setCaption("app.example")
                .setName(getResources().getString(R.string.public_share_message))
                .setLink(getIntent().getStringExtra("link"))
                .setPicture(
                        "https://app.example/images/invisible_infographic.png")
                .build();
        shareDialog.present();
        // The activity closes as soon as the dialog is presented and awaits no share result.
        finish();
    }
}
