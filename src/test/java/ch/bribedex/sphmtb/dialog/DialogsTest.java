/*
 * Drives both dialogs on real Robolectric activities and idles the main looper after each action,
 * so that queued dialog callbacks run before the asserts. The EULA test covers the back key, the
 * decline button and the accept button, checking the acceptance preference and whether the host
 * activity finishes. The help test checks that the text picked by topic index reaches the dialog's
 * message view.
 */
package ch.bribedex.sphmtb.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;

/** The EULA holds until accepted; the help dialog shows its topic's text. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Test
	public void theEulaIsPassedOnlyByAccepting() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		AlertDialog eula = new Eula(activity).show();
		// Back is pressed first to show that cancelling leaves the dialog open; only a button
		// click gets past it.
		eula.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(eula.isShowing());
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining must leave the flag at its false default and finish the host activity.
		assertFalse(prefs.getBoolean("eula_accepted_key", false));
		assertTrue(activity.isFinishing());

		// A second activity is built because the first one is finishing; prefs is the same default
		// store, so the flag written by accepting is read through it.
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		new Eula(next).show().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("eula_accepted_key", false));
		assertFalse(next.isFinishing());
	}

	@Test
	public void theHelpDialogShowsItsTopicPassedAfterShow() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		String[] texts = activity.getResources().getStringArray(R.array.help_texts);
		// The array holds one text per help topic, with HELP_SIMULATOR_ELITE as the last index, so
		// its length is that constant plus one.
		assertEquals(Constants.HELP_SIMULATOR_ELITE + 1, texts.length);
		HelperDialog dialog = new HelperDialog();
		dialog.show(activity.getSupportFragmentManager().beginTransaction(), "helper_dialog");
		// The topic is passed after show but before the pending transaction runs, and the message
		// read below must still be that topic's text.
		dialog.passData(activity, Constants.HELP_PATH_SHARE);
		activity.getSupportFragmentManager().executePendingTransactions();
		String shown = ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
		assertEquals(texts[Constants.HELP_PATH_SHARE], shown);
		assertTrue(shown.contains("path"));
	}
}
