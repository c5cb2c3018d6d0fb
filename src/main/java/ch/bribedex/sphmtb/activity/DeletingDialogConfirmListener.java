/*
 * Deletes the record that the user confirmed in the dialog. The dialog's entityToDelete code
 * chooses which kind of record idToDelete names. Each record is first marked for deletion and is
 * erased at once only when isErasedForever is set. The list activity is then refreshed.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class DeletingDialogConfirmListener implements DialogInterface.OnClickListener {

    final MultiListActivity.DeletingDialog deletingDialog;

    DeletingDialogConfirmListener (final MultiListActivity.DeletingDialog deletingDialog) {
        this.deletingDialog = deletingDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // When isDeletable is false, nothing is marked or erased and no refresh happens, but the
        // id is still cleared and the dialog closed.
        if (deletingDialog.isDeletable) {
            // Codes 1 to 5 select path, session model, subsession model, session and test. Any
            // other code deletes nothing but still refreshes the list.
            switch (deletingDialog.entityToDelete) {
                case 1:
                    deletingDialog.tdTrainerProviderUtils.markForDeletePath(deletingDialog.idToDelete);
                    // Marking always runs first, so an immediate erase works on a record that is
                    // already marked.
                    if (deletingDialog.isErasedForever) {
                        deletingDialog.tdTrainerProviderUtils.executeDeletePath(deletingDialog.idToDelete);
                    }
                    break;
                case 2:
                    deletingDialog.tdTrainerProviderUtils.markForDeleteSessionModel(deletingDialog.idToDelete);
                    if (deletingDialog.isErasedForever) {
                        deletingDialog.tdTrainerProviderUtils.executeDeleteSessionModel(deletingDialog.idToDelete);
                    }
                    break;
                case 3:
                    deletingDialog.tdTrainerProviderUtils.markForDeleteSubsessionModel(deletingDialog.idToDelete);
                    if (deletingDialog.isErasedForever) {
                        deletingDialog.tdTrainerProviderUtils.executeDeleteSubsessionModel(deletingDialog.idToDelete);
                    }
                    break;
                case 4:
                    deletingDialog.tdTrainerProviderUtils.markForDeleteSession(deletingDialog.idToDelete);
                    if (deletingDialog.isErasedForever) {
                        deletingDialog.tdTrainerProviderUtils.executeDeleteSession(deletingDialog.idToDelete);
                    }
                    break;
                case 5:
                    deletingDialog.tdTrainerProviderUtils.markForDeleteTest(deletingDialog.idToDelete);
                    if (deletingDialog.isErasedForever) {
                        deletingDialog.tdTrainerProviderUtils.executeDeleteTest(deletingDialog.idToDelete);
                    }
                    break;
            }
            ((MultiListActivity) deletingDialog.getActivity()).refreshList();

        }
        // Cleared on every confirm, whether or not anything was deleted.
        deletingDialog.idToDelete = 0L;
        dialog.dismiss();
    }
}
