package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

/**
 *
 * The Account Data activity screen let you create a new user account.
 * The receiving parameter from is "Main" or "Splash". With "Main" the activity goes back to the main activity if pressed
 * back or executed the previous action from the Action Bar. In this case the activity finishes what is doing and starts a new
 * instance of the MainActivity. With "Splash" it goes back to the AccountPhotoActivity.
 *
 * In this class we create a new Account in the phone and in database in the server. We show the name of the user set in
 * the Settings activity.
 *
 */

public class AccountDataActivity extends SherlockFragmentActivity implements RequestManager.RequestListener{

    private static final String TAG = "SPH." + AccountDataActivity.class.getSimpleName();

    private Activity activity;
    private String from; /**< Value received from the SourceActivity to know where we come from. */
    private Button btnCreate; /**< Create Account button. */
    private TextView txtUserName; /**< First and last name of the user got from the profile settings saved in the preferences. */

    /** To manage the requests to the server. */
    protected SyncManager mSyncManager;
    protected Request mRequest;
    protected boolean creationSuccess;
    protected int errorCode;
    private ProgressDialog waitSpinner;
    private boolean isWaitSpinnerShown;


    /**
     *
     * On start initialize all the activity views and variables.
     *
     * @param savedInstanceState
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_data);
        activity = this;
        this.creationSuccess = false;
        this.errorCode = 999;
        this.isWaitSpinnerShown = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //- Set user name
        String nameSurname = PrefUtils.getString(activity, R.string.settings_profile_user_firstname_key, " ") + " " + PrefUtils.getString(activity, R.string.settings_profile_user_lastname_key, " ")  ;
        txtUserName = (TextView) findViewById(R.id.aAccountData_lblAccount);
        txtUserName.setText(nameSurname);

        //- Set parent activity
        from = this.getIntent().getExtras().getString("SourceActivity");

        //- Create account button
        btnCreate = (Button) findViewById(R.id.aAccountData_btnCreateAccount);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email =((EditText) findViewById(R.id.aAccountData_eTxtMail)) .getText().toString().trim();
                String emailConfirm = ((EditText) findViewById(R.id.aAccountData_eTxtMailConfirm)).getText().toString().trim();
                String password = ((EditText) findViewById(R.id.aAccountData_eTxtPassword)).getText().toString().trim();
                String passwordConfirm = ((EditText) findViewById(R.id.aAccountData_eTxtPasswordConfirm)).getText().toString().trim();

                if(email.isEmpty() || emailConfirm.isEmpty() || password.isEmpty() || passwordConfirm.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.activity_account_create_not_all_fields), Toast.LENGTH_LONG).show();
                }
                else {
                    if(!StringUtils.isEmailValid(email)) {
                        Toast.makeText(activity, activity.getString(R.string.activity_account_create_email_not_valid), Toast.LENGTH_LONG).show();
                    } else if(!email.equals(emailConfirm)) {
                        Toast.makeText(activity, activity.getString(R.string.activity_account_create_email_not_confirmed), Toast.LENGTH_LONG).show();
                    } else if(!password.equals(passwordConfirm)) {
                        Toast.makeText(activity, activity.getString(R.string.activity_account_create_password_not_confirmed), Toast.LENGTH_LONG).show();
                    } else {
                        executeCreateAccount(email, password);
                    }
                }
            }
        });

        mSyncManager = SyncManager.from(this);
    }


    /**
     *
     * Create the menu object from the empty.xml menu resource file.
     *
     * @param menu Menu object.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }


    /**
     *
     * Action performed when one of the options menu is activated.
     *
     * From is the name of the activity that we received when this activity was created. We need this to know where we come from.
     * If we come from Main, this activity finishes and starts the Main activity. If we come from Splash, it finishes and starts
     * the AccountPhoto activity.
     *
     *
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(from.equals("Main")) {
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else if(from.equals("Splash")) {
            Intent intent = new Intent(activity, AccountPhotoActivity.class);
            intent.putExtra("SourceActivity", from);
            activity.startActivity(intent);
            activity.finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        doResumeSyncManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mRequest != null) {
            mSyncManager.removeRequestListener(this);
        }
    }


    /**
     *
     * Final step of the account creation process. On failure the error is shown and the stored account data is cleared.
     * On success the account level is set and the activation alert (showActivateAccountAlert) is shown.
     *
     * @return The new user account status. True: account created, false: not created.
     */

    private boolean checkAccount() {
        boolean result = false;
        if(!this.creationSuccess) {
            Log.e(TAG, "Registration FAILED! Error: "+this.errorCode );
            switch(this.errorCode) {
                case 101: Toast.makeText(this, R.string.error_msg_login_failed, Toast.LENGTH_LONG).show();break;
                case 102: Toast.makeText(this, R.string.error_msg_user_blocked, Toast.LENGTH_LONG).show();break;
                case 103: Toast.makeText(this, R.string.error_msg_user_not_active, Toast.LENGTH_LONG).show();break;
                case 105: Toast.makeText(this, R.string.error_msg_user_not_found, Toast.LENGTH_LONG).show();break;
                case 111: Toast.makeText(this, R.string.error_msg_error_binding_data, Toast.LENGTH_LONG).show();break;
                case 112: Toast.makeText(this, R.string.error_msg_error_saving_data, Toast.LENGTH_LONG).show();break;
                case 113: Toast.makeText(this, R.string.error_msg_mail_delivery_failed, Toast.LENGTH_LONG).show();break;
                case 114: Toast.makeText(this, R.string.error_msg_user_registered_blocked, Toast.LENGTH_LONG).show();break;
                case 115: Toast.makeText(this, R.string.error_msg_user_registered_not_active, Toast.LENGTH_LONG).show();break;
                case 121: Toast.makeText(this, R.string.error_msg_user_not_exists, Toast.LENGTH_LONG).show();break;
                case 201: Toast.makeText(this, R.string.error_msg_wrong_count, Toast.LENGTH_LONG).show();break;
                case 202: Toast.makeText(this, R.string.error_msg_wrong_input, Toast.LENGTH_LONG).show();break;
                case 301: Toast.makeText(this, R.string.error_msg_error_inserting_data, Toast.LENGTH_LONG).show();break;
                case 302: Toast.makeText(this, R.string.error_msg_error_updating_data, Toast.LENGTH_LONG).show();break;
                case 303: Toast.makeText(this, R.string.error_msg_error_deleting_data, Toast.LENGTH_LONG).show();break;
                case 999: Toast.makeText(this, R.string.error_msg_generic, Toast.LENGTH_LONG).show();break;
            }
            PrefUtils.setString(this, R.string.settings_profile_account_username_key, "");
            PrefUtils.setString(this, R.string.settings_profile_account_email_key, "");
            PrefUtils.setString(this, R.string.settings_profile_account_password_key, "");
        } else {
            result = true;
            //Update user info
            PrefUtils.setInt(activity, R.string.settings_profile_user_account_level_key, 0);
            showActivateAccountAlert();
        }
        return result;
    }


    /**
     *
     * Reattaches this activity as listener of a pending request, or delivers its cached result if the request
     * has already finished.
     *
     */

    private void doResumeSyncManager() {
        if (mRequest != null) {
            if (mSyncManager.isRequestInProgress(mRequest)) {
                mSyncManager.addRequestListener(this, mRequest);
            } else {
                mSyncManager
                        .callListenerWithCachedData(this, mRequest);
            }
        }
    }


    /**
     *
     * Creates a local user and server database user account with the email and password info captured on the screen. First we save it to the
     * local storage and then we execute the service request to add the user info to the app server data base. Save the email and username as
     * the same info for future use.
     *
     * @param user_email The email name to use as account.
     * @param user_password The password of the account.
     */

    private void executeCreateAccount(String user_email, String user_password) {
        PrefUtils.setString(this, R.string.settings_profile_account_username_key, user_email);
        PrefUtils.setString(this, R.string.settings_profile_account_email_key, user_email);
        PrefUtils.setString(this, R.string.settings_profile_account_password_key, user_password);
        this.creationSuccess = false;
        this.errorCode = 999;
        mRequest = RequestFactory.registrationRequest();

        mSyncManager.execute(mRequest, this);
        if(!isWaitSpinnerShown) {
            isWaitSpinnerShown = true;
            waitSpinner = ProgressDialog.show(this, "Account creation", "Creating account on server...");
        }
    }


    /**
     *
     * Response of the request for creating an account in the application server. Reads the registration result and error code
     * from the result data and checks the account.
     *
     * @param request Request.
     * @param resultData Data bundle.
     */

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        if(isWaitSpinnerShown) {
            isWaitSpinnerShown = false;
            waitSpinner.dismiss();
        }
        this.creationSuccess = resultData.getBoolean("ch.bribedex.sphmtb.extra.registrationResult", false);
        this.errorCode = resultData.getInt("ch.bribedex.sphmtb.extra.errorCodeResult", 999);
        Log.d(TAG, "Account creation result: " + this.creationSuccess);
        mRequest = null;
        checkAccount();
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        Log.e(TAG, "Connection error");
        if(isWaitSpinnerShown) {
            isWaitSpinnerShown = false;
            waitSpinner.dismiss();
        }
        mRequest = null;
        checkAccount();
    }

    @Override
    public void onRequestDataError(Request request) {
        Log.e(TAG, "Account creation data error");
        if(isWaitSpinnerShown) {
            isWaitSpinnerShown = false;
            waitSpinner.dismiss();
        }
        mRequest = null;
        checkAccount();
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        Log.e(TAG, "Account creation custom error");
        if(isWaitSpinnerShown) {
            isWaitSpinnerShown = false;
            waitSpinner.dismiss();
        }
        mRequest = null;
        checkAccount();
    }


    /**
     *
     * Action that is done when the back button of the activity is pressed.
     *
     * From is the name of the activity that we received when this activity was created. We need this to know where we come from.
     * If we come from Main, this activity finishes and starts the Main activity. If we come from Splash, it finishes and starts
     * the AccountPhoto activity.
     *
     */

    @Override
    public void onBackPressed() {
        if(from.equals("Main")) {
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else if(from.equals("Splash")) {
            Intent intent = new Intent(activity, AccountPhotoActivity.class);
            intent.putExtra("SourceActivity", from);
            activity.startActivity(intent);
            activity.finish();
        }
    }


    /**
     *
     * Called when the new account is created successfully. Informs the user that the account is created and needs to be
     * activated, then starts the Main activity.
     *
     */

    public void showActivateAccountAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_account_data_activate_account_title));
        builder.setMessage(getString(R.string.activity_account_data_activate_account_text));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AccountDataActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        builder.show();
    }
}
