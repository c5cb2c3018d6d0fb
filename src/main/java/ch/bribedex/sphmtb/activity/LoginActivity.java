package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

/* =================================================================================================
 * LoginActivity
 * Asks for ID data and leads to main activity
 * =================================================================================================
 */
public class LoginActivity extends SherlockFragmentActivity implements RequestManager.RequestListener {

	/**
	 * Class Log 
	 */
	private static final String TAG = "SPH." + LoginActivity.class.getSimpleName();
	
	protected SyncManager mSyncManager;
	protected boolean loginSuccess;
	protected int errorCode;
	protected Request mRequest;
	private Activity activity;
	
	private ProgressDialog waitSpinner;
	private boolean isWaitSpinnerShown;
	
	// ==============================================================================================
	// onCreate(Bundle savedInstanceState)
	// ==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        this.loginSuccess = false;
        this.errorCode = 999;
        this.isWaitSpinnerShown = false;
        Log.d(TAG, "Login with existing account");
        
        // Email & password
        Button btnLogin = (Button) findViewById(R.id.aLogin_btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {

 				// Hide keyboard on launching request
			    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
 				
			    // Read in inserted data			    
 				// Mail
	    		String email = ((EditText) findViewById(R.id.aLogin_txtEmail)).getText().toString();
	    		
	    		// Password
	    		String password = ((EditText) findViewById(R.id.aLogin_txtPassword)).getText().toString();
	    		
	    		if (email.isEmpty() || password.isEmpty()) {
	    			// error - some fields are blank
	    			return;
	    		}
 				
 				if (!StringUtils.isEmailValid(email)) {
 					Toast.makeText(activity
 							, activity.getResources().getString(R.string.activity_login_email_failure)
 							, Toast.LENGTH_LONG).show();	
 					
 				} else {
 					
 					doAuthenticate(email, password);
 				}
 				
    		}
 		});
 		
 		mSyncManager = SyncManager.from(this);
 		
    }

    @Override
    protected void onResume() {
        super.onResume();
        doResumeSyncManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRequest != null) {
            mSyncManager.removeRequestListener(this);
        }
    }

    // ==============================================================================================
    // onBackPressed()
    // Back goes to the splash activity
    // ==============================================================================================
    @Override
    public void onBackPressed(){

    	Intent intent = new Intent(activity, SplashActivity.class);
    	activity.startActivity(intent);
    	activity.finish();
    }
    	
    // ==============================================================================================
    // doResumeSyncManager()
    // Link the listener of the get data operation to the one of the request manager
    // ==============================================================================================
    private void doResumeSyncManager() {

        if (mRequest != null) {
            if (mSyncManager.isRequestInProgress(mRequest)) {
                mSyncManager.addRequestListener(this, mRequest);
            } else {
                mSyncManager.callListenerWithCachedData(this, mRequest);
            }
        }
    }
    
    // ==============================================================================================
    // doAuthenticate
    // Check on authentication info
    // ==============================================================================================
	private void doAuthenticate(String email, String password) {
		 
		// Go online
		if (!isOnline()) {
        	// Notificare mancanza di connessione
			Toast.makeText(activity
					, activity.getResources().getString(R.string.activity_login_network_failure)
					, Toast.LENGTH_LONG).show();
			return;
		}

		// Salva e-mail/password in preferenze
		PrefUtils.setString(this
				, R.string.settings_profile_account_username_key
				, email);
		PrefUtils.setString(this
				, R.string.settings_profile_account_password_key
				, password);
		
		// Request authentication from server
		this.loginSuccess = false;
		this.errorCode = 999;
		mRequest = RequestFactory.authenticationRequest(true);
        mSyncManager.execute(mRequest, this);

        // Show spinner
        if (!isWaitSpinnerShown) {
        	isWaitSpinnerShown = true;
			waitSpinner = ProgressDialog.show(this
	        		, getString(R.string.various_login)
	        		, getString(R.string.activity_login_dialog_login_body));
        }
	}

	/**
     * Called when a request's data have been parsed in a different thread and are ready to be
     * used in the main thread
     * @param request The request
     * @param resultData Data of the result of the operation (which is the parsed object)
     */
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		
		if (isWaitSpinnerShown) {
			isWaitSpinnerShown = false;
    		waitSpinner.dismiss();
    	}

		// Auth result
        this.loginSuccess = resultData.getBoolean("ch.bribedex.sphmtb.extra.authenticationResult", false);
        
        // In case of error, this contains the error code from server
        this.errorCode = resultData.getInt("ch.bribedex.sphmtb.extra.errorCodeResult", 999);

        Log.d(TAG, "Autentication result: " + this.loginSuccess
        		+ " (cod. " + this.errorCode +")");
        
        mRequest = null;
        checkLoginResponse();
	}

	/**
     * Called when an error occurred during the connection phase when trying to execute a request
     * @param request The request
     * @param statusCode Status code of the connection
     */
	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		Log.e(TAG, "Connection error");
		
		if (isWaitSpinnerShown) {
			isWaitSpinnerShown = false;
    		waitSpinner.dismiss();
    	}
		
		mRequest = null;
        checkLoginResponse();
	}

	/**
     * Called when an error occurred during the data processing phase when trying to execute a request
     * @param request The request
     */
	@Override
	public void onRequestDataError(Request request) {
		Log.e(TAG, "Autentication data error");
		
		if (isWaitSpinnerShown) {
			isWaitSpinnerShown = false;
    		waitSpinner.dismiss();
    	}
		
		mRequest = null;
        checkLoginResponse();
	}

	/**
     * Called when an error occurred when doing a custom operation to execute a request
     * @param request The request
     * @param resultData Bundle containing error data
     */
	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		Log.e(TAG, "Autentication custom error");
		
		if (isWaitSpinnerShown) {
			isWaitSpinnerShown = false;
    		waitSpinner.dismiss();
    	}
		
		mRequest = null;
        checkLoginResponse();
	}

	// ==============================================================================================
    // checkLoginResponse()
    // Server reply data
    // ==============================================================================================
	private boolean checkLoginResponse() {

		boolean result = true;
		
		if (!this.loginSuccess) {

			Log.e(TAG, "Login FAILED! Error: " + this.errorCode);
			switch (this.errorCode) {
			
				case 101 : // login failed
					
					Toast.makeText(this
							, R.string.error_msg_login_failed
							, Toast.LENGTH_LONG).show();
					break;
			
				case 103 : // user not active
					
					Toast.makeText(this
							, R.string.error_msg_user_not_active
							, Toast.LENGTH_LONG).show();
					break;
					
				case 106 : // app too old
					
					Toast.makeText(this
							, R.string.error_msg_app_too_old
							, Toast.LENGTH_LONG).show();
					break;
					
				case 102 : // user blocked
			
					Toast.makeText(this
							, R.string.error_msg_user_blocked
							, Toast.LENGTH_LONG).show();
					break;
					
				case 105 : // user not found
					
					Toast.makeText(this
							, R.string.error_msg_user_not_found
							, Toast.LENGTH_LONG).show();
					break;
				
				case 121 : // user not exists
					
					Toast.makeText(this
							, R.string.error_msg_user_not_exists
							, Toast.LENGTH_LONG).show();
					break;
				
				case 114 : // registered user blocked
					
					Toast.makeText(this
							, R.string.error_msg_user_registered_blocked
							, Toast.LENGTH_LONG).show();
					break;
			
				case 115 : // registered user not active
					
					Toast.makeText(this
							, R.string.error_msg_user_registered_not_active
							, Toast.LENGTH_LONG).show();
					break;
				
				case 113 : // mail delivery failed
					
					Toast.makeText(this
							, R.string.error_msg_mail_delivery_failed
							, Toast.LENGTH_LONG).show();
					break;
			
				case 201 : // wrong records count
					
					Toast.makeText(this
							, R.string.error_msg_wrong_count
							, Toast.LENGTH_LONG).show();
					break;
			
				case 202 : // wrong input
					
					Toast.makeText(this
							, R.string.error_msg_wrong_input
							, Toast.LENGTH_LONG).show();
					break;
			
				case 111 : // error binding data
					
					Toast.makeText(this
							, R.string.error_msg_error_binding_data
							, Toast.LENGTH_LONG).show();
					break;
			
				case 112 : // error saving data
					
					Toast.makeText(this
							, R.string.error_msg_error_saving_data
							, Toast.LENGTH_LONG).show();
					break;
			
				case 301 : // error inserting data
					
					Toast.makeText(this
							, R.string.error_msg_error_inserting_data
							, Toast.LENGTH_LONG).show();
					break;
			
				case 302 : // error updating data
					
					Toast.makeText(this
							, R.string.error_msg_error_updating_data
							, Toast.LENGTH_LONG).show();
					break;
			
				case 303 : // error deleting data
					
					Toast.makeText(this
							, R.string.error_msg_error_deleting_data
							, Toast.LENGTH_LONG).show();
					break;
			
				default :
					
					Toast.makeText(this
							, R.string.error_msg_generic
							, Toast.LENGTH_LONG).show();
			}
			
			PrefUtils.setString(this
					, R.string.settings_profile_account_username_key
					, "");
			PrefUtils.setString(this
					, R.string.settings_profile_account_password_key
					, "");
			result = false;

		} else {
			// Authenticated
			Intent intent = new Intent(activity, MainActivity.class);
			activity.startActivity(intent);
			activity.finish();
			activity.finish();

		}
		
		return result;
	}
	
	// ==============================================================================================
    // isOnline()
    //  Check the network is connected to the internet
    // ==============================================================================================
	private boolean isOnline() {

		// Are we online?
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
}
