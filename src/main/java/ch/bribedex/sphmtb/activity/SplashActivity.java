/*
 * Entry screen that first checks the stored account expiry and either demotes an expired account
 * and leaves, or may start a server sync and shows the splash layout. A user with no stored
 * username sees login, create-account and guest buttons, while a known user proceeds by tapping
 * the screen. A shared-preference listener follows the sync flags and the upload and download
 * counters, opening a progress dialog, advancing it and closing it with a result toast. Every
 * navigation path except the website and the manual finishes this activity after starting the next
 * one.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends SherlockFragmentActivity {

    private static final String TAG=    "SPH." + SplashActivity.class.getSimpleName();
    /**
     * Holds this activity so the anonymous listeners below can start intents and read preferences
     * through it.
     */
    private Activity            activity;
    private RelativeLayout      rLayoutUserManual;
    private RelativeLayout      rLayoutTour;
    private RelativeLayout      rLayoutScreen;
    private RelativeLayout      rLayoutLogos;
    private RelativeLayout      rLayoutAccount;
    private RelativeLayout      rLayoutLogin;
    private RelativeLayout      rLayoutGuest;
    private TextView            lblWebSite;
    private TextView            lblClickToProceed;
    private SharedPreferences   sharedPreferences;
    /**
     * Created only when the download flag turns true, and dismissed by the listener or by
     * onDestroy.
     */
    private ProgressDialog      waitSpinner;
    private String              username;
    private TDTrainerProviderUtils  tdtrainerProviderUtils;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        //init
        activity =                  this;
        tdtrainerProviderUtils =    TDTrainerProviderUtils.Factory.get( this );
        activity.setTitle( R.string.application_name_title );

        //all flags OFF
        PrefUtils.setBoolean( activity, R.string.flag_app_is_synchronizing_dwl_key, false );
        // Both sync flags are persisted preferences, so they are cleared before the listener is
        // registered: a flag left set from an earlier run cannot make this screen think a sync is
        // running, and these writes do not open the spinner.
        PrefUtils.setBoolean( activity, R.string.flag_app_is_synchronizing_upl_key, false );

        //init shared preferences listener
        sharedPreferences = activity.getSharedPreferences( "SettingsActivity", android.content.Context.MODE_PRIVATE );
        // Registration comes before serverSync is started below, so flag and counter changes
        // written during the sync can reach the listener.
        sharedPreferences.registerOnSharedPreferenceChangeListener( sharedPreferenceChangeListener );
        //reset some default parameters
        resetDefaultPreferences();

        // check account status
        long now =                  SystemUtils.getCurrentTimeSecs();
        long accountExpiration =    PrefUtils.getLong( activity, R.string.settings_profile_user_account_expire_key, 0L );
        // A stored value of 0 means no expiry is set. For example, an expiry of 1000 with now at
        // 1001 drops the account level to 0 and leaves through LevelChangesActivity; the rest of
        // onCreate, including the layout, is skipped.
        if ( accountExpiration != 0 && accountExpiration > 0L && now > accountExpiration ) {
            Log.e( TAG, "Account level expired!" );
            Toast.makeText( activity, getString( R.string.application_account_level_decreased ), Toast.LENGTH_LONG ).show();
            //set account to guest
            PrefUtils.setInt( activity, R.string.settings_profile_user_account_level_key, 0 );
            Intent intent = new Intent( activity, ch.bribedex.sphmtb.activity.LevelChangesActivity.class );
            intent.putExtra( "ChangesDirection", 999 );
            activity.startActivity( intent );
            // Finishing removes the splash from the back stack, so back from the next screen does
            // not return here.
            activity.finish();
        }
        else {
            //check if it must do the auto sync procedure
            username =          PrefUtils.getString( activity, R.string.settings_profile_account_username_key, "" );
            boolean autoSyncActive =    PrefUtils.getBoolean( activity, R.string.settings_auto_sync_enabled_key, true );
            boolean autoSyncCondition = SystemUtils.isWifiNetworkConnected( activity );
            // The just-created flag forces a sync attempt even when auto sync is off or there is
            // no Wi-Fi.
            boolean dbJustCreated = PrefUtils.getBoolean( activity, R.string.flag_app_is_db_just_created_key, false );

            if ( ( autoSyncActive && autoSyncCondition ) || dbJustCreated ) {
                int accountLevel = PrefUtils.getInt( activity, R.string.settings_profile_user_account_level_key, -1 ); //-1 = not logged
                // Sync runs only for a stored username with level 0 or above; the default of -1
                // marks a user who is not logged in.
                if ( (!username.isEmpty()) && (accountLevel >= 0 ) ) {
                    tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get( this );
                    tdtrainerProviderUtils.serverSync( this );
                }
                // Cleared whether or not a sync actually started, so the forced attempt happens at
                // most once after the flag is set.
                PrefUtils.setBoolean( activity, R.string.flag_app_is_db_just_created_key, false );
            }

            setContentView( R.layout.activity_splash );

            lblWebSite =            (TextView)findViewById( R.id.aSplash_WebSite );
            rLayoutUserManual =     (RelativeLayout)findViewById( R.id.aSplash_layoutUserManual );
            rLayoutTour =           (RelativeLayout)findViewById( R.id.aSplash_layoutTour );
            rLayoutAccount =        (RelativeLayout)findViewById( R.id.aSplash_CreateAccount );
            rLayoutLogin =          (RelativeLayout)findViewById( R.id.aSplash_Login );
            rLayoutGuest =          (RelativeLayout)findViewById( R.id.aSplash_Guest );
            rLayoutScreen =         (RelativeLayout)findViewById( R.id.aSplash_EntranceLayout );
            rLayoutLogos =          (RelativeLayout)findViewById( R.id.aSplash_layLogos );
            lblClickToProceed =     (TextView) findViewById( R.id.aSplash_lblClickToProceed );


            // With no stored username, the three entry buttons are shown, the proceed label is
            // hidden and the logos are aligned to the bottom of the guest button.
            if ( username.isEmpty() ) {     //no user registered from now
                rLayoutLogin.setVisibility( View.VISIBLE );
                rLayoutAccount.setVisibility( View.VISIBLE );
                rLayoutGuest.setVisibility( View.VISIBLE );
                lblClickToProceed.setVisibility( View.GONE );
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rLayoutLogos.getLayoutParams();
                params.addRule( RelativeLayout.ALIGN_BOTTOM, R.id.aSplash_Guest );
                rLayoutLogos.setLayoutParams( params );
                // Stores level -1 so later screens treat the user as not logged in.
                PrefUtils.setInt ( activity, R.string.settings_profile_user_account_level_key, -1 ); //not logged in from now
            }
            else {
                rLayoutLogin.setVisibility( View.GONE );
                rLayoutAccount.setVisibility( View.GONE );
                rLayoutGuest.setVisibility( View.GONE );
                lblClickToProceed.setVisibility( View.VISIBLE );
                // A known user gets no buttons: the screen padding is removed and the logos sit 5
                // dp above the proceed label.
                rLayoutScreen.setPadding( 0, 0, 0, 0 );
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rLayoutLogos.getLayoutParams();
                params.addRule( RelativeLayout.ABOVE, R.id.aSplash_lblClickToProceed );
                rLayoutLogos.setLayoutParams( params );
                rLayoutLogos.setPadding( 0, 0, 0, SystemUtils.getPixelsFromDp( activity, 5 ) );
            }

            //action to perform when create account button is clicked
            rLayoutAccount.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent( activity, AccountCreateActivity.class );
                        intent.putExtra( "SourceActivity", "Splash" );
                        activity.startActivity( intent );
                        activity.finish();
                    }
                }
            );

            //action to perform when login button is clicked
            rLayoutLogin.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        Intent intent = new Intent( activity, LoginActivity.class );
                        activity.startActivity( intent );
                        activity.finish();
                    }
                }
            );

            //action to perform when guest button is clicked
            rLayoutGuest.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        //reset data taken from shared preference
                        PrefUtils.setString( activity, R.string.settings_profile_account_username_key, "" );
                        // Clears the stored credentials and sets level -1 before entering
                        // MainActivity, so a guest session never carries an earlier account.
                        PrefUtils.setString( activity, R.string.settings_profile_account_password_key, "" );
                        PrefUtils.setInt( activity, R.string.settings_profile_user_account_level_key, -1 );
                        Intent intent = new Intent( activity, MainActivity.class );
                        intent.putExtra( "FromActivity", SplashActivity.class.getSimpleName() );
                        activity.startActivity( intent );
                        activity.finish();
                    }
                }
            );

            //action to perform when when splash screen is clicked
            rLayoutScreen.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the screen do nothing when no username is stored, so a first-time
                    // user must choose one of the three buttons.
                    if ( !( username.isEmpty() ) ) {
                        Intent intent = new Intent( activity, MainActivity.class );
                        intent.putExtra( "FromActivity", SplashActivity.class.getSimpleName() );
                        activity.startActivity( intent );
                        activity.finish();
                    }
                }
            }
            );

            //action to perform when show tour button is clicked
            rLayoutTour.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // The splash finishes here; TourActivity returns by starting a new
                    // SplashActivity.
                    Intent intent = new Intent( activity, TourActivity.class );
                    activity.startActivity( intent );
                    activity.finish();
                }
            }
            );

            //action to open website
            lblWebSite.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent webIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.vendor-site.example/" ) );
                        // ActivityNotFoundException is raised when no app can handle the URL; the
                        // user then sees a toast instead of a crash.
                        startActivity( webIntent );
                    } catch (ActivityNotFoundException e ) {
                        e.printStackTrace();
                        Toast.makeText( activity, getString( R.string.application_no_web_browser_available ), Toast.LENGTH_SHORT ).show();
                    }
                }
            }
            );

            //action to open the user manual
            rLayoutUserManual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The manual is recopied from the assets on every tap, so any existing copy is
                    // deleted first.
                    File pdfFile = new File( Environment.getExternalStorageDirectory(), "/SportPlusHealth/SPH_UserManual.pdf" );
                    if (pdfFile.exists() )
                        pdfFile.delete(); //remove the old copy, the manual is copied again from the assets
                    pdfFile.getParentFile().mkdirs(); //on a fresh install the folder does not exist yet
                        AssetManager assetManager = getAssets();
                        String[] file_list = null;
                        try {
                            // Lists only the root folder of the assets; the name match below
                            // ignores case.
                            file_list = assetManager.list("");
                        } catch ( IOException e ) { e.printStackTrace(); }
                        for ( String file : file_list )
                            if (file.equalsIgnoreCase("SPH_UserManual.pdf")) {
                                InputStream in = null;
                                OutputStream out = null;
                                try {
                                    in =        assetManager.open( file );
                                    out = new FileOutputStream( Environment.getExternalStorageDirectory() + "/SportPlusHealth/" + file );
                                    SystemUtils.copyFile( in, out );
                                    in.close();
                                    out.flush();
                                    out.close();
                                    // Stops after the first successful copy.
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // When the copy fails, the method returns without launching a
                                    // viewer.
                                    return;
                                } finally {
                                    // The finally block closes both streams again after the
                                    // explicit closes; it also covers the failure path.
                                    try { if ( in != null ) in.close(); } catch ( IOException e ) { e.printStackTrace(); }
                                    try { if ( out != null ) out.close(); } catch ( IOException e ) { e.printStackTrace(); }
                                }
                            }
                    Intent intent = new Intent( Intent.ACTION_VIEW );
                    intent.setDataAndType( Uri.fromFile( pdfFile ), "application/pdf" );
                    intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    // A NEW_TASK flag is required because the viewer is started from the
                    // application context, not from an activity.
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    try {
                        getApplicationContext().startActivity( intent );
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText( activity, getString( R.string.application_no_pdf_reader_available ), Toast.LENGTH_SHORT ).show();
                    }
                }
            }
            );
        }
    }

    //listener for shared preference changes
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged( SharedPreferences p, String key ) {
                // When the download flag turns on, the progress dialog opens. When it turns off,
                // the dialog closes only if the upload flag is also off, so whichever flag clears
                // last closes the dialog.
                if ( key != null && key.equals( PrefUtils.getKey( activity, R.string.flag_app_is_synchronizing_dwl_key ) ) ) {
                    if ( PrefUtils.getBoolean( activity, R.string.flag_app_is_synchronizing_dwl_key, false ) )  {
                        // Replaces any earlier reference without dismissing it.
                        waitSpinner = SystemUtils.showSyncProgressBarDialog( activity );
                    }
                    else {
                        if ( !PrefUtils.getBoolean( activity, R.string.flag_app_is_synchronizing_upl_key, false ) ) {
                            if (waitSpinner != null) {
                                //update visual feedback
                                waitSpinner.setProgress( 25 ); //fills the bar
                                // Runs only if a dialog was opened by the download branch. The bar
                                // is set to its full value of 25, then the result toast and the
                                // account-level check follow.
                                waitSpinner.dismiss();
                                //notify user about the sync result
                                SystemUtils.showSyncResultToast( activity );
                                //check if user level has changed
                                SystemUtils.moveToAccountLevelChangedIfNeeded( activity );
                            }
                        }
                    }
                }
                else if ( ( key != null ) && ( key.equals( PrefUtils.getKey( activity, R.string.flag_app_is_synchronizing_upl_key ) ) ) ) {
                    // Mirror of the download case: clearing the upload flag closes the dialog only
                    // once the download flag is also off.
                    if ( !PrefUtils.getBoolean( activity, R.string.flag_app_is_synchronizing_upl_key, false ) && !PrefUtils.getBoolean( activity, R.string.flag_app_is_synchronizing_dwl_key, false ) ) {
                        if (waitSpinner != null) {
                            //update visual feedback
                            waitSpinner.setProgress( 25 ); //fills the bar
                            waitSpinner.dismiss();
                            //notify user about the sync result
                            SystemUtils.showSyncResultToast( activity );
                            //check if user level has changed
                            SystemUtils.moveToAccountLevelChangedIfNeeded( activity );
                        }
                        return;
                    }
                }

                else if ( ( key != null ) && ( ( key.equals( PrefUtils.getKey( activity, R.string.counter_synchro_upl_progress_key ) ) || ( key.equals( PrefUtils.getKey( activity, R.string.counter_synchro_dwl_progress_key ) ) ) ) ) ) {
                    // The two counters share one bar, capped at 25. For example, upload 9 and
                    // download 10 give 19 and clear the upload flag while the download flag stays
                    // set.
                    int counterUpl = PrefUtils.getInt( activity, R.string.counter_synchro_upl_progress_key, 0 );
                    int counterDwl = PrefUtils.getInt( activity, R.string.counter_synchro_dwl_progress_key, 0 );
                    int counter = counterUpl + counterDwl;
                    counter = (counter > 25) ? 25 : counter; //limits the bar length to 25
                    if ( waitSpinner != null )
                        waitSpinner.setProgress( counter );
                    // The thresholds 9 and 16 add up to the cap of 25. When a cleared flag's write
                    // reaches this listener, the flag branches above can close the dialog.
                    if ( counterUpl >= 9 )
                        PrefUtils.setBoolean( activity, R.string.flag_app_is_synchronizing_upl_key, false );
                    if ( counterDwl >= 16 )
                        PrefUtils.setBoolean( activity, R.string.flag_app_is_synchronizing_dwl_key, false );
                }
            }
        };

    @Override
    public void onDestroy() {
        // Unregistering stops the listener from opening or touching dialogs for a destroyed
        // activity.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener( sharedPreferenceChangeListener );
        // Dismissing a dialog that is still shown avoids leaking its window past the activity.
        if ( waitSpinner != null ) //close the progress dialog if still shown
            waitSpinner.dismiss();
        super.onDestroy();
    }

    //reset default preferences
    private void resetDefaultPreferences() {
        // Runs on each creation of the splash and overwrites any previous value with 1000.
        PrefUtils.setLong( this, R.string.history_timer_update_period_key, 1000L );
    }

    /*** debug code ***/

    public void launchDebugCode( View v) {
        // Only writes an error-level log line with tag XXX.
        Log.e( "XXX", "Lancio il codice di debug..." );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate( R.menu.empty, menu );
        // Returning true shows the menu inflated from R.menu.empty.
        return true;
    }

    /**
     * Returning false leaves every selection to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        //not used
        return false;
    }

}
