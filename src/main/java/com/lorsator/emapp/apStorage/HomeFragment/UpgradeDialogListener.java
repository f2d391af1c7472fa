/*
 * Dialog callback for the upgrade notice: confirm dismisses the dialog it was built with, and
 * cancel does nothing.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import dialog.NoteDialog;

class UpgradeDialogListener implements NoteDialog.Callback {
    final NoteDialog dialog;

    UpgradeDialogListener(NoteDialog dialog) {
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
