package com.torvetor.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torvetor.R;
import com.torvetor.ShareActivity;
import com.torvetor.model.UserSession;

/**
 * Toasts and dialogs for the screens. The context is replaced on every getInstance call; dialogs
 * need an activity, toasts work with any context and from any thread.
 */
public class MessageHandler {
    private static MessageHandler instance = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private ProgressDialog mProgressDialog;

    public static MessageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MessageHandler();
        }
        instance.mContext = context;
        return instance;
    }

    public void showLongToastMessage(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    public void showShortToastMessage(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    // The application context keeps the toast on screen after the activity finishes.
    private void showToast(final String message, final int duration) {
        final Context appContext = mContext.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, duration).show();
            }
        });
    }

    public void showNoInternetMessage() {
        showShortToastMessage(mContext.getString(R.string.you_are_offline));
    }

    public void putSimpleErrorMsg(String message) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.torvetor_message)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void putSimpleErrorMsgAndFinish(String message) {
        final Activity activity = (Activity) mContext;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.torvetor_message)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                activity.finish();
            }
        });
        dialog.show();
    }

    public void putSimpleSuccessMsgAndFinish(String message) {
        showLongToastMessage(message);
        ((Activity) mContext).finish();
    }

    public void showSimpleProcessingDialog(String title, String message) {
        mProgressDialog = ProgressDialog.show(mContext, title, message, true);
    }

    // Dialog.dismiss may be called from any thread; it hands itself to the dialog's own thread.
    public void stopSimpleProgressDialog() {
        mProgressDialog.dismiss();
    }

    // The upload is done: back to the dashboard (ShareActivity still sends the share afterwards).
    public void ShareActivityUploadSuccessfully() {
        showShortToastMessage(mContext.getString(R.string.upload_successful));
        ((ShareActivity) mContext).moveToDashboard();
    }

    /**
     * Asks for a user name and sends it to the server; the dialog stays open until the server
     * accepts the name. Names follow the sign-up rule: not empty, letters and digits only.
     */
    public void setUserNamePopup() {
        final Context context = mContext;
        final EditText userNameField = new EditText(context);
        userNameField.setHint(R.string.user_name);
        userNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        userNameField.setSingleLine(true);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.choose_user_name)
                .setView(userNameField)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show() so that OK does not close the dialog on a refused name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userName = userNameField.getText().toString();
                if (userName.length() == 0) {
                    userNameField.setError(context.getString(R.string.user_name_must_not_be_empty));
                    userNameField.requestFocus();
                    return;
                }
                if (!userName.matches("[A-Za-z0-9]+")) {
                    userNameField.setError(context.getString(R.string.user_name_must_be_alphanumeric));
                    userNameField.requestFocus();
                    return;
                }
                NetworkAccess.getInstance(context).updateUserName(userName,
                        new NetworkAccess.NetworkAccessCallback_StringResponse() {
                            @Override
                            public void onResponse(String response) {
                                UserSession.getInstance().setUsername(userName);
                                dialog.dismiss();
                            }

                            @Override
                            public void onErrorResponse(String errorMessage) {
                                userNameField.setError(errorMessage);
                                userNameField.requestFocus();
                            }
                        });
            }
        });
    }
}
