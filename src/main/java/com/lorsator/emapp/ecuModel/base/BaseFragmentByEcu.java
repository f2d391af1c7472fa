package com.lorsator.emapp.ecuModel.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorsator.emapp.BaseApplication;

import cn.apsystems.ema.R;
import dialog.LoadingDialog;
import tools.DensityUtil;

/**
 * Base of the pages: the loading dialog with its timeout, toasts, colours, sizes and opening a
 * screen.
 */
public abstract class BaseFragmentByEcu extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoadingDialog progressDialog;
    private Activity progressActivity;

    /** A device that does not answer in time ends the loading with a toast. */
    private final Runnable timeout = () -> {
        if (progressDialog != null && progressDialog.isShowing()) {
            finishRefresh();
            showToast(R.string.request_timeout);
        }
    };

    /** Prepares the loading dialog for the activity (again after the page moved to another one). */
    public void initProgressDialog(Activity activity) {
        if (progressDialog == null || progressActivity != activity) {
            progressDialog = new LoadingDialog(activity, 0);
            progressActivity = activity;
        }
    }

    public void showProgressDialog(Activity activity) {
        initProgressDialog(activity);
        progressDialog.show();
    }

    /** Shows the loading dialog and ends it after timeoutMs if it is still up. */
    public void showProgressDialog(int timeoutMs) {
        showProgressDialog(getActivity());
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, timeoutMs);
    }

    public void dismissProgressDialog() {
        handler.removeCallbacks(timeout);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Ends the loading state; pages with a pull-to-refresh also stop it here. */
    public void finishRefresh() {
        dismissProgressDialog();
    }

    public void showToast(int resId) {
        showToast(BaseApplication.getContext().getString(resId));
    }

    public void showToast(String text) {
        Toast.makeText(BaseApplication.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public int getResColor(int colorRes) {
        return ContextCompat.getColor(requireContext(), colorRes);
    }

    public int dpToPx(Activity activity, int dp) {
        return DensityUtil.dpToPx(activity, dp);
    }

    public int pxToDp(Activity activity, int px) {
        return Math.round(px / activity.getResources().getDisplayMetrics().density);
    }

    public void openActivity(Class<?> activity, Bundle extras) {
        startActivity(new Intent(getActivity(), activity).putExtras(extras));
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
