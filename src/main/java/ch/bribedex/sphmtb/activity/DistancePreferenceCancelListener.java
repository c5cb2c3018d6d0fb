/*
 * Closes the distance target dialog on cancel without launching MainActivity; typed text and the
 * chosen equipment are left untouched.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class DistancePreferenceCancelListener implements DialogInterface.OnClickListener {

    final MultiListActivity.DistancePreference distancePreference;

    DistancePreferenceCancelListener (final MultiListActivity.DistancePreference distancePreference) {
        this.distancePreference = distancePreference;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
