/*
 * Makes sure the app can read accounts and that a Google account name is stored, then runs a token
 * step and returns RESULT_OK to the caller. onCreate asks for GET_ACCOUNTS through a dialog if
 * needed (request 193), and the permission callback then calls retrieveAccountToken. If no account
 * is stored, that method opens the system account chooser (request 2). onActivityResult saves the
 * chosen name and calls retrieveAccountToken again, which this time shows a progress dialog, runs
 * the step on a worker thread and finishes. A cancelled chooser clears the setting and finishes
 * with RESULT_CANCELED.
 */
package com.zenmedor.galrivik;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.galrivik.media.PermissionManager;
import app.galrivik.media.GalrivikUtils;
import app.galrivik.media.ToastHelper;

public class YoutubeAccountActivity extends AppCompatActivity {
    /**
     * Assigned only in onCreate, to this activity, which runs before any method that reads it.
     */
    private Context activityContext;
    /**
     * Created lazily by showProgressDialog and reused. onPause and the worker's callback dismiss
     * it.
     */
    private ProgressDialog progressDialog;
    private boolean tokenRequested = false;

    /**
     * Called from onCreate, from the permission result, and from the results of requests 2 and 3.
     */
    private void retrieveAccountToken() {
        String selectedAccount = GalrivikUtils.retrieveStringSetting(activityContext, "KEY_GOOGLE_ACCOUNT_VALUE", "");
        Log.d("Galrivik_YTBAccount", "retrieveAccountToken: account = " + selectedAccount);
        // An empty setting means no account has been chosen. The account picker is opened
        // (its choice comes back as request 2) and the progress dialog is not shown.
        if(TextUtils.isEmpty(selectedAccount)){
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), 2);
            return;
        }
        showProgressDialog();
        // The step runs on a worker thread. The dismissal and finish are posted back to the UI
        // thread, where dialog and activity calls must run.
        new Thread(() -> {
            noOp();
            runOnUiThread(() -> {
                progressDialog.dismiss();
                finishWithResult(RESULT_OK);
            });
        }).start();
    }


    private void showProgressDialog(){
        // Built once, so repeated calls reuse one dialog and show it only when it is hidden.
        // Tapping outside does not dismiss it, but back still can.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading. Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    private void showToastResource(@StringRes int resId){
        ToastHelper.fromResource(this, resId, Toast.LENGTH_SHORT).show();
    }

    private void showToastMessage(@NonNull String message){
        ToastHelper.fromText(this, message, Toast.LENGTH_SHORT).show();
    }


    private void finishWithResult(int resultCode){
        // Prints the current call stack to standard error, then sets the result the launching
        // activity receives and closes this one.
        new Throwable().printStackTrace();
        setResult(resultCode);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Galrivik_YTBAccount", "onActivityResult: request code = " + requestCode + " , result = " + resultCode);
        switch (requestCode) {
            case 2:
                // Clearing the stored account makes later retrieveAccountToken calls open the
                // account picker again.
                if (resultCode == RESULT_CANCELED) {
                    GalrivikUtils.writeStringSetting(activityContext, "KEY_GOOGLE_ACCOUNT_VALUE", "");
                    showToastMessage("You must select a youtube account in order to import private playlists.");
                    finishWithResult(RESULT_CANCELED);
                } else if (data != null) {
                    // If the result has no extras, nothing is stored, and the activity stays open
                    // with no dialog.
                    if (data.getExtras() != null) {
                        String newAccountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                        Log.d("Galrivik_YTBAccount", "new account selected = " + newAccountName);
                        GalrivikUtils.writeStringSetting(activityContext, "KEY_GOOGLE_ACCOUNT_VALUE", newAccountName);
                        retrieveAccountToken();
                    }
                }
                break;
            case 3:
                // A successful request 3 reruns retrieveAccountToken with whatever account is
                // stored and shows the linked message.
                if (resultCode == RESULT_OK) {
                    retrieveAccountToken();
                    showToastResource(R.string.youtube_account_linked);
                }
                break;
        }
    }

    private void requestAccountsPermission(DialogInterface dialogInterface, int i){
        String[] accountPermissions = new String[]{Manifest.permission.GET_ACCOUNTS};
        // Request code 193 ties this request to the handling in onRequestPermissionsResult.
        PermissionManager.requestPermissions(accountPermissions,this, 193);
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i){
        // Only closes the dialog; the activity stays on its layout without starting the account
        // step.
        dialogInterface.cancel();
    }

    private static void noOp(){
        // The token step: sign-in is not rebuilt, so no token is fetched.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_account);
        activityContext = this;
        // Without GET_ACCOUNTS the user is asked first. The dialog cannot be cancelled by back, so
        // one of its two buttons must be chosen.
        if (!PermissionManager.hasPermission(Manifest.permission.GET_ACCOUNTS, this)) {
            Log.d("Galrivik_YTBAccount", "We don't have account permissions, requesting those");
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
            mBuilder.setTitle(this.getString(R.string.permission_required_text));
            mBuilder.setMessage(this.getString(R.string.permission_required_msg_text)).setCancelable(false).setPositiveButton(this.getString(R.string.yes_text), (dialogInterface, i) -> requestAccountsPermission(dialogInterface, i)).setNegativeButton(this.getString(R.string.no_text), (dialogInterface, i) -> cancelDialog(dialogInterface, i));
            AlertDialog alertDialog = mBuilder.create();
            alertDialog.show();
        } else {
            Log.d("Galrivik_YTBAccount", "We have account permissions, start retrieve account token");
            retrieveAccountToken();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 193) {
            // An empty result array leaves this true and continues. A refusal does nothing more
            // and leaves the activity open.
            boolean allPermissionsGranted = true;
            for (int grantedResult : grantResults) {
                if (grantedResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                retrieveAccountToken();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the window when the activity is paused
        // or finishing.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
