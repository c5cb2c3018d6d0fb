/*
 * Shares a path or a session with the email address typed in the dialog. The record is loaded by
 * idToShare and passed to shareObjectSync with a type flag, 0 for a path and 1 for a session, plus
 * its rid. A private record is then switched to public and saved with a sync time of -1.
 * Afterwards the id is cleared and the dialog closed.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.Session;

class SharingDialogConfirmListener implements DialogInterface.OnClickListener {

    final MultiListActivity.SharingDialog sharingDialog;

    SharingDialogConfirmListener (final MultiListActivity.SharingDialog sharingDialog) {
        this.sharingDialog = sharingDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The text is passed on exactly as typed; no check is made here.
        String txtRecipientEmail = sharingDialog.txtEmail.getText().toString();
        // Only codes 1 and 4 do anything; any other code goes straight to clearing the id.
        switch (sharingDialog.entityToShare) {
            case 1:
                Path path = sharingDialog.tdTrainerProviderUtils.getPath(sharingDialog.idToShare);
                if (path != null) {
                    // A record with rid 0 is neither shared nor changed.
                    if (path.getRid() != 0) {
                        sharingDialog.tdTrainerProviderUtils.shareObjectSync(sharingDialog.context, 0, path.getRid(), txtRecipientEmail);
                        // Only a private record is updated; one that is already public is shared
                        // without being saved again.
                        if (path.getPrivacy() == Constants.PRIVACY_PRIVATE) {
                            path.setPrivacy(Constants.PRIVACY_PUBLIC);
                            path.setSyncTime((long) -1);
                            sharingDialog.tdTrainerProviderUtils.updatePath(path);
                        }
                    }
                }
                break;
            case 4:
                // Mirrors the path case, using type flag 1 and updateSession.
                Session session = sharingDialog.tdTrainerProviderUtils.getSession(sharingDialog.idToShare);
                if (session != null) {
                    if (session.getRid() != 0) {
                        sharingDialog.tdTrainerProviderUtils.shareObjectSync(sharingDialog.context, 1, session.getRid(), txtRecipientEmail);
                        if (session.getPrivacy() == Constants.PRIVACY_PRIVATE) {
                            session.setPrivacy(Constants.PRIVACY_PUBLIC);
                            session.setSyncTime((long) -1);
                            sharingDialog.tdTrainerProviderUtils.updateSession(session);
                        }
                    }
                }
                break;
        }
        // Cleared on every confirm, even when nothing was shared.
        sharingDialog.idToShare = 0L;
        dialog.dismiss();
    }
}
