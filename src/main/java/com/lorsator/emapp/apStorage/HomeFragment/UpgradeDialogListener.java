package com.lorsator.emapp.apStorage.HomeFragment;

import r2.ConfirmDialog;

/**
 * Only confirm dismisses the dialog; the cancel button is hidden where the dialog is built.
 */
class UpgradeDialogListener implements ConfirmDialog.DialogListener {
    final ConfirmDialog dialog;

    UpgradeDialogListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        this.dialog.dismiss();
    }

    @Override
    public void onCancel() {

    }
}
