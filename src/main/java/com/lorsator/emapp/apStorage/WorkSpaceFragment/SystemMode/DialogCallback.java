/*
 * Callback for a NoteDialog raised by the system mode screen; confirming dismisses the same dialog
 * it was built with, and cancelling takes no action.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import dialog.NoteDialog;

class DialogCallback implements NoteDialog.Callback {
    final SystemModeActivityByStorage activity;
    final NoteDialog dialog;

    DialogCallback(SystemModeActivityByStorage activity, NoteDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
    }

    @Override
    public void onCancel() {
        //do nothing
    }
}
