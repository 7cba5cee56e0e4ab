/*
 * Handles an incoming share by asking whether it should be private or public and passing that
 * choice to Dashboard. It reads the EXTRA_STREAM uri. A logged-in user sees a two-item dialog, and
 * any dismissal finishes this activity. Otherwise a toast is shown and SignIn opens.
 */
package com.torvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torvetor.Controllers.MessageHandler;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;

public class PublicOrPrivateDialog extends Activity {
	Uri uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the share has no stream extra; Dashboard then starts without data.
		uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

		if (UserSession.getInstance().isLoggedIn()) {
			final String[] DocumentSelect = getResources().getStringArray(R.array.PrivateOrPublic);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(DocumentSelect, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Indexes R.array.PrivateOrPublic, where item 0 is private and item 1 is
					// public; any other index does nothing.
					switch (which) {
					case 0: // Private
						shareWithDashboardActivity(false);
						break;
					case 1:// Public
						shareWithDashboardActivity(true);
						break;
					default:
						break;
					}

				}
			});
			AlertDialog dialog = builder.create();
			// Finishing on dismiss covers both a choice and a cancel, so no empty activity is left
			// behind.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();

		} else {
			MessageHandler.getInstance(this).showLongToastMessage(getString(R.string.please_login));

			Intent i = new Intent(this, SignIn.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
		}

	}

	protected void shareWithDashboardActivity(boolean isPublic) {
		Intent i = new Intent(this, Dashboard.class);
		if (uri != null)
			i.setData(uri);
		i.putExtra("shareFromPublicOrPrivateDialog", true);
		i.putExtra("isPublic", isPublic);
		// CLEAR_TOP reuses a Dashboard already in the task and removes the activities above it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	AppUtils au = AppUtils.getInstance();

}
