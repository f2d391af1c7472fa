/*
 * Handles the reply to the fragment's upgrade-notice request. A code of 1 with a non-empty list
 * shows a one-button notice dialog on the UI thread, then marks the fragment so it stops asking.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import android.content.res.Resources;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.UpgradeNotification;

import java.lang.reflect.Type;

import network.ResponseCallback;

import common.AppUtil;

import dialog.NoteDialog;

class UpgradeNoticeCallback extends ResponseCallback<UpgradeNotification> {
    final HomeFragmentByStorage fragment;

    UpgradeNoticeCallback(HomeFragmentByStorage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(String error, int errorCode) {
        super.onFailure(error, errorCode);
    }

    @Override
    public Type getType() {
        return UpgradeNotification.class;
    }

    @Override
    public void onSuccess(UpgradeNotification response) {
        // A reply that comes after the fragment has left its activity is dropped.
        if (!this.fragment.isAdded()) {
            return;
        }
        // A null or empty list shows nothing and leaves the fragment's flag false, so the next
        // resume or unhide while online asks again.
        if (response.getCode() == 1 && response.getData().getList() != null && response.getData().getList().size() > 0 ) {
            this.fragment.getActivity().runOnUiThread(() -> {
                showUpgradeNote();
            });
        }
    }

    private void showUpgradeNote() {
        // The OK label comes from localized resources, while the title and message come from the
        // fragment's own resources.
        Resources r = AppUtil.getLocalizedResources(BaseApplication.getContext());

        NoteDialog dialog = new NoteDialog(this.fragment.getActivity(), R.style.dialog_component_options);
        dialog.setTitleText(this.fragment.getString(R.string.note_update_title));
        dialog.setMessage(this.fragment.getString(R.string.msg_update_note));
        dialog.setOutsideCancelable(false);
        dialog.setConfirmText(r.getString(R.string.ok));
        dialog.hideCancelButton();
        dialog.setCallback(new UpgradeDialogListener(dialog));
        dialog.show();

        // Set only after show(), so onResume and onHiddenChanged keep requesting the notice until
        // a dialog has actually been shown.
        this.fragment.setUpgradeNoticeShown(true);
    }
}
