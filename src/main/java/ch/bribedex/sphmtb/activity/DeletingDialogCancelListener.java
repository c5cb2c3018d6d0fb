/*
 * Closes the delete confirmation dialog and deletes nothing; unlike the confirm listener, it
 * leaves the dialog's idToDelete unchanged.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class DeletingDialogCancelListener implements DialogInterface.OnClickListener {

    final MultiListActivity.DeletingDialog deletingDialog;

    DeletingDialogCancelListener (final MultiListActivity.DeletingDialog deletingDialog) {
        this.deletingDialog = deletingDialog;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
