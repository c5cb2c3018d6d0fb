/*
 * Closes the share dialog on cancel without sending anything; idToShare is kept, whereas the
 * confirm listener clears it.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class SharingDialogCancelListener implements DialogInterface.OnClickListener {

    final MultiListActivity.SharingDialog sharingDialog;

    SharingDialogCancelListener (final MultiListActivity.SharingDialog sharingDialog) {
        this.sharingDialog = sharingDialog;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
