/*
 * Shows a splash layout with dark bar colours, checks that both external storage read and write
 * permissions are held, and then opens GalrivikMainActivity after two seconds. If either is
 * missing, it requests both under code 111. The result callback opens the main screen after one
 * second when every result is granted, and otherwise closes the splash.
 */
package com.zenmedor.galrivik;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.galrivik.media.PermissionManager;

/**
 * Splash screen that makes sure storage permission is held before it opens GalrivikMainActivity, or
 * closes if the permission is refused.
 */
public class GalrivikSplashActivity extends Activity{
    /**
     * Set before the default back handling closes the activity, so an open that was already posted
     * with a delay does nothing.
     */
    private boolean backPressed = false;

    private void openMainActivity(){
        if(backPressed){
            return;
        }
        // Stops the main screen from being started by a splash that is already closing.
        if(!isFinishing()){
            Intent next = new Intent(this,GalrivikMainActivity.class);
            startActivity(next);
            finish();
        }
    }

    private void openMainAfterDelay(int delay){
        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // openMainActivity runs on the UI thread after the given number of milliseconds.
        new Handler().postDelayed(()-> openMainActivity(),delay);
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galrivik_splash);
        // Bar colours can only be set from API 21; older versions keep the theme's colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#080909"));
            getWindow().setNavigationBarColor(Color.parseColor("#020303"));
        }
        if (!PermissionManager.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this) ||
                !PermissionManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
            Log.e("Galrivik_SA", "application don't have STORAGE permission.Requesting it.");
            String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionManager.requestPermissions(storagePermissions, this, 111);
        } else {
            Log.e("Galrivik_SA", "application has STORAGE permission");
            openMainAfterDelay(2000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111) {
            // Starts true, so an empty grantResults array, as when the request is interrupted,
            // counts as granted and opens the main screen.
            boolean allPermissionsGranted = true;
            for (int grantedResult : grantResults) {
                if (grantedResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                openMainAfterDelay(1000);
            } else {
                this.finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
