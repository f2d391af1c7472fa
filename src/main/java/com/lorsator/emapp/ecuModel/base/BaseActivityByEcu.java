/*
 * Shared helpers for device screens, built on one main-thread Handler, a lazily created
 * LoadingDialog and a single pending permission callback. showLoading(int) shows the dialog and
 * posts the timeout runnable; startTimeout replaces any pending post and cancelTimeout drops it.
 * When the timeout fires it ends the loading state, and shows the timeout tip only if the dialog
 * was still up. A permission answer goes to the stored callback once. onDestroy cancels the
 * timeout and dismisses the dialog so neither outlives the screen.
 */
package com.lorsator.emapp.ecuModel.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.apsystems.ema.R;
import dialog.LoadingDialog;
import helper.DialogBuilder;

/**
 * Base of the device screens: views, texts, toasts and tips, the loading dialog with its
 * timeout, opening screens and asking for a permission.
 */
public abstract class BaseActivityByEcu extends AppCompatActivity {
    /**
     * Lets onRequestPermissionsResult tell its own answer apart; answers with other request codes
     * only reach super.
     */
    private static final int PERMISSION_REQUEST = 100;

    /**
     * Tied to the main looper so the timeout runs on the UI thread, where the dialog may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first showLoading and reused afterwards, even when a later call passes a
     * different context.
     */
    private LoadingDialog loadingDialog;
    /**
     * Holds one pending callback; a second request made before the answer replaces the first.
     */
    private PermissionCallback permissionCallback;

    /** A device that does not answer in time ends the loading, with a tip while it showed. */
    private final Runnable timeout = () -> {
        // Read before finishRefresh dismisses the dialog, because reading it afterwards would
        // always give false.
        boolean loading = loadingDialog != null && loadingDialog.isShowing();
        finishRefresh();
        if (loading) {
            showTip(this, R.string.request_timeout);
        }
    };

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    public String getResString(int resId) {
        return getResources().getString(resId);
    }

    public void showToast(int resId) {
        showToast(getResString(resId));
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showTip(Context context, int resId) {
        showTip(context, context.getString(resId));
    }

    /** A message with an OK button. */
    public void showTip(Context context, String text) {
        new DialogBuilder(context).setMessage(text)
                .setPositiveButton(context.getString(android.R.string.ok), null).build().show();
    }

    public void showMessageDialog(Context context, int titleRes, int messageRes) {
        new DialogBuilder(context).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(context.getString(android.R.string.ok), null).build().show();
    }

    /**
     * The context is used only when the dialog is first created.
     */
    public void showLoading(Context context) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context, 0);
        }
        loadingDialog.show();
    }

    /** Shows the loading dialog and ends it after timeoutMs unless cancelTimeout comes first. */
    public void showLoading(int timeoutMs) {
        showLoading(this);
        startTimeout(timeoutMs);
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** Ends the loading state; screens with a pull-to-refresh also stop it here. */
    public void finishRefresh() {
        dismissLoading();
    }

    public void startTimeout(int ms) {
        // Removing first keeps at most one pending timeout, so a second call restarts the
        // countdown. For example, showLoading(5000) followed by startTimeout(3000) fires once,
        // 3000 ms after the second call.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, ms);
    }

    /**
     * Leaves the dialog showing; only the pending timeout is dropped.
     */
    public void cancelTimeout() {
        handler.removeCallbacks(timeout);
    }

    public void openActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    public void openActivity(Class<?> activity, Bundle extras) {
        startActivity(new Intent(this, activity).putExtras(extras));
    }

    public void openActivityForResult(Class<?> activity, Bundle extras, int requestCode) {
        startActivityForResult(new Intent(this, activity).putExtras(extras), requestCode);
    }

    /** Answers at once when the permission is held, else after the user's choice. */
    public void requestPermission(String permission, PermissionCallback callback) {
        // Already granted: the callback runs synchronously and nothing is stored.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
        } else {
            permissionCallback = callback;
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && permissionCallback != null) {
            // An empty result array counts as denied; only the first result is checked.
            permissionCallback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // Cleared so the callback runs only once.
            permissionCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps it from firing after the activity is gone and showing
        // a tip there.
        cancelTimeout();
        dismissLoading();
        super.onDestroy();
    }
}
