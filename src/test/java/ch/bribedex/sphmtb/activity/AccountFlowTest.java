/*
 * Walks the splash screen's guest, account-creation and login entries the way a user does, handing
 * each started intent to the next activity built from it. The server replacement is started once
 * per class through AccountSyncTest, and each test registers a fresh address so accounts left on
 * the shared server by earlier tests cannot collide. Server answers arrive off the main thread, so
 * the tests repeatedly idle the main looper with a 1 ms park between passes until a dialog appears
 * or the screen finishes, giving up after ten seconds. Results are read back from the stored
 * preferences.
 */
package ch.bribedex.sphmtb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.locks.LockSupport;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.service.data.AccountSyncTest;
import ch.bribedex.sphmtb.util.PrefUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** From the launcher as a user goes: guest, account creation and login, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

	private Context context;
	private String email;

	@BeforeClass
	public static void startServer() throws Exception {
		AccountSyncTest.startServer();
	}

	@Before
	public void setUp() throws Exception {
		context = AccountSyncTest.application();
		// nanoTime makes the address unique for every test, so registering it again on the same
		// server never hits an existing account.
		email = "rider" + System.nanoTime() + "@example.org";
	}

	@Test
	public void guestEntersTheMainScreen() {
		Intent next = tap(Robolectric.buildActivity(SplashActivity.class).setup().get(), R.id.aSplash_Guest);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		assertNotNull(main.findViewById(R.id.aMain_tachimeterSpeed));
		// The default of 0 differs from the expected −1, so the assert passes only if the guest
		// path actually wrote the level.
		assertEquals(-1, PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, 0));
	}

	@Test
	public void accountIsCreatedThroughProfilePhotoAndAccountData() {
		Intent next = tap(Robolectric.buildActivity(SplashActivity.class).setup().get(), R.id.aSplash_CreateAccount);
		Activity create = Robolectric.buildActivity(AccountCreateActivity.class, next).setup().get();
		type(create, R.id.aAccountCreate_eTxtFirstName, "Anna");
		type(create, R.id.aAccountCreate_eTxtLastName, "Muster");
		type(create, R.id.aAccountCreate_eTxtWeight, "61");
		type(create, R.id.aAccountCreate_eTxtHeight, "170");
		create.findViewById(R.id.aAccountCreate_btnBirthDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 11 becomes month 12 in the birth-date string
		// checked further down.
		date.updateDate(1980, 11, 24);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date dialog's callbacks queued on the main looper, so the chosen date is
		// in place before Next is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		next = tap(create, R.id.aAccountCreate_btnNext);

		Activity photo = Robolectric.buildActivity(AccountPhotoActivity.class, next).setup().get();
		next = tap(photo, R.id.aAccountPhoto_btnCreateAccount);
		assertEquals(AccountDataActivity.class.getName(), next.getComponent().getClassName());

		Activity data = Robolectric.buildActivity(AccountDataActivity.class, next).setup().get();
		type(data, R.id.aAccountData_eTxtMail, email);
		type(data, R.id.aAccountData_eTxtMailConfirm, email);
		type(data, R.id.aAccountData_eTxtPassword, "secret");
		type(data, R.id.aAccountData_eTxtPasswordConfirm, "secret");
		data.findViewById(R.id.aAccountData_btnCreateAccount).performClick();
		// The account request goes to the server on a background thread; the confirmation alert
		// shows only after its answer comes back.
		AlertDialog activate = waitForActivateAlert();
		activate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1));
		// The profile waits for the next sync to upload it.
		assertEquals("24/12/1980", PrefUtils.getString(context, R.string.settings_profile_user_birthdate_key, ""));
		assertTrue(PrefUtils.getBoolean(context, R.string.settings_profile_user_changed_key, false));

		// The server holds the account under the names typed in the first step.
		PrefUtils.setString(context, R.string.settings_profile_user_firstname_key, "");
		assertTrue(AccountSyncTest.logIn(context, email, "secret").getBoolean("ch.bribedex.sphmtb.extra.authenticationResult"));
		assertEquals("Anna", PrefUtils.getString(context, R.string.settings_profile_user_firstname_key, ""));
	}

	@Test
	public void registeredUserLogsInFromTheSplash() {
		// After registering, the username and first name are blanked so that the login through the
		// screens has to fill them in again from the server's answer.
		AccountSyncTest.register(context, email, "Anna");
		PrefUtils.setString(context, R.string.settings_profile_account_username_key, "");
		PrefUtils.setString(context, R.string.settings_profile_user_firstname_key, "");

		Intent next = tap(Robolectric.buildActivity(SplashActivity.class).setup().get(), R.id.aSplash_Login);
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		type(login, R.id.aLogin_txtEmail, email);
		type(login, R.id.aLogin_txtPassword, "secret");
		login.findViewById(R.id.aLogin_btnLogin).performClick();
		// The login screen finishes only once the server has answered; the loop idles the main
		// looper every millisecond for at most ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!login.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(1000000L);
		}
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Anna", PrefUtils.getString(context, R.string.settings_profile_user_firstname_key, ""));
		assertEquals(0, PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1));
	}

	/**
	 * Returns the intent the click started, or null when it started none, in which case the
	 * caller's next use of it fails.
	 */
	private static Intent tap(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void type(Activity activity, int viewId, String text) {
		((EditText) activity.findViewById(viewId)).setText(text);
	}

	/** The alert that follows the wait spinner once the server has answered. */
	private static AlertDialog waitForActivateAlert() {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so the waiting spinner is excluded by type, and
			// a dismissed dialog is passed over by the isShowing check.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return (AlertDialog) dialog;
			}
			LockSupport.parkNanos(1000000L);
		}
		// Reached only when no showing alert appeared within ten seconds of polling.
		throw new AssertionError("no alert");
	}
}
