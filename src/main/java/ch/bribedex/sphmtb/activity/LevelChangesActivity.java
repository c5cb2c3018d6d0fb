/*
 * Shows an account-level screen in one of two modes, picked in onCreate from the intent extras:
 * "ChangesDirection" announces that the level went up or down, and "ShowInformations" shows the
 * current level. Both modes read the stored level code and expiration time from preferences. They
 * turn the code into an uppercase level name, format the expiration as a date, and stack one
 * feature row per entry of a per-level string array. The mode is kept in isFromLevelChanging,
 * which backActivity reads. The back key, the Up button and the close button all go through
 * backActivity, and without extras the activity goes straight to MainActivity.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/* =================================================================================================
 * LevelChangesActivity
 * Show a change of the account level, or the current account level info
 * =================================================================================================
 */
public class LevelChangesActivity extends SherlockFragmentActivity {

    /**
     * Log tag prefixed with "SPH." so this app's log lines can be filtered together.
     */
    private static final String TAG = "SPH." + LevelChangesActivity.class.getSimpleName();

    /**
     * Set only inside the two extras branches of onCreate, so it stays false when the bundle has
     * neither key, and back then leads to settings.
     */
    private boolean isFromLevelChanging;
    /**
     * Holds this activity as a Context and is used by getAccountExpirationDate, backActivity and
     * the e-shop menu action.
     */
    private Context activity;

    // ==============================================================================================
    // onCreate (Bundle savedInstanceState)
    // Create/Init activity and UI elements
    // ==============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Inflate layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_changes);
        Log.d(TAG, "Aperta l'activity per segnalare un cambio di livello");
        // Must be assigned before getAccountExpirationDate runs further down, because that method
        // reads preferences through this field.
        activity = this;

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the parameters passed to activity
        Bundle extras = getIntent().getExtras();
        // A null bundle and an empty bundle both lead to the redirect below. A non-empty bundle
        // with neither expected key leaves the inflated layout unfilled.
        if (extras != null && !extras.isEmpty()) {

            // Checked first, so a bundle carrying both keys is shown as a level change.
            if (extras.containsKey("ChangesDirection")) {

                // Activity appeared because account level has changed
                isFromLevelChanging = true;

                // Get parameters
                int changesDirection = extras.getInt("ChangesDirection");
                // When no level is stored the default is -1, which the helpers below map to the
                // ZERO name and the ZERO feature list.
                int accountLevelNow = PrefUtils.getInt(this
                        , R.string.settings_profile_user_account_level_key
                        , -1);

                // Configure text and info on the layout depending on direction of the change
                ((RelativeLayout) findViewById(R.id.actLevelChanges_layTitle)).setVisibility(View.VISIBLE);
                TextView lblTitle = (TextView) findViewById(R.id.actLevelChanges_lblTitle);
                // Direction 1 gives the increased text, -1 and 999 give the decreased text, and
                // any other value leaves the title empty.
                lblTitle.setText(getAccountLevelTitle(changesDirection));
                TextView lblTitleInfo = (TextView) findViewById(R.id.actLevelChanges_lblTitleDetails);
                lblTitleInfo.setVisibility(View.VISIBLE);
                lblTitleInfo.setText(getAccountLevelTitleInfo(changesDirection));
                TextView lblNewLevel = (TextView) findViewById(R.id.actLevelChanges_lblNewLevelDetails);
                // Reads the level from preferences rather than from the extras, so the screen
                // shows whatever level is stored now.
                lblNewLevel.setText(getAccountLevelName(accountLevelNow));
                TextView lblExpiration = (TextView) findViewById(R.id.actLevelChanges_lblExpirationDetails);
                lblExpiration.setText(getAccountExpirationDate());
                RelativeLayout layInfoDetails = (RelativeLayout) findViewById(R.id.actLevelChanges_layInfoDetails);
                // Appends the feature rows into this container, and an unknown level code adds
                // none.
                getAccountLevelFeatures(accountLevelNow, layInfoDetails);

            } else if (extras.containsKey("ShowInformations")) {

                // Activity appeared to show the current account info
                isFromLevelChanging = false;

                // Get parameters
                int accountLevelNow = PrefUtils.getInt(this
                        , R.string.settings_profile_user_account_level_key
                        , -1);

                // Customize action bar and part of layout
                setTitle(R.string.title_activity_account_info);
                ((RelativeLayout) findViewById(R.id.actLevelChanges_layTitle)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.actLevelChanges_lblTitleDetails)).setVisibility(View.GONE);
                TextView lblNewLevelTitle = (TextView) findViewById(R.id.actLevelChanges_lblNewLevelTitle);
                // In information mode the title block is hidden and this label is recaptioned to
                // describe the current level instead of a new one.
                lblNewLevelTitle.setText(getString(R.string.actLevelChanges_titleCurrentLevel));
                TextView lblNewLevel = (TextView) findViewById(R.id.actLevelChanges_lblNewLevelDetails);
                lblNewLevel.setText(getAccountLevelName(accountLevelNow));
                TextView lblExpiration = (TextView) findViewById(R.id.actLevelChanges_lblExpirationDetails);
                lblExpiration.setText(getAccountExpirationDate());
                RelativeLayout layInfoDetails = (RelativeLayout) findViewById(R.id.actLevelChanges_layInfoDetails);
                getAccountLevelFeatures(accountLevelNow, layInfoDetails);
            }

        } else {

            // No parameters...go to main
            Intent intent = new Intent(this, MainActivity.class);
            // Passes the same "FromActivity" marker that backActivity sends, so MainActivity
            // receives both returns alike.
            intent.putExtra("FromActivity", SplashActivity.class.getSimpleName());
            startActivity(intent);
            // Finishing keeps this empty screen off the back stack.
            finish();
        }
    }

    // ==============================================================================================
    // onBackPressed()
    // ==============================================================================================
    @Override
    public void onBackPressed() {

        // Replaces the default back behaviour so the destination depends on how the screen was
        // opened.
        backActivity();
    }

    // ==============================================================================================
    // getAccountLevelTitle(int levelChangesDirection)
    // Get resource of title text
    // ==============================================================================================
    private String getAccountLevelTitle(int levelChangesDirection) {

        String title;

        // Maps the direction code from the extras to a title. Case 999 is treated exactly like -1.
        switch (levelChangesDirection) {

            case 1 : // increased level

                title = getString(R.string.actLevelChanges_levelIncreased);
                break;

            case -1 : // decreased level

                title = getString(R.string.actLevelChanges_levelDecreased);
                break;

            case 999 : // decreased level

                title = getString(R.string.actLevelChanges_levelDecreased);
                break;

            default :

                // Unknown directions yield an empty string instead of failing.
                title = "";
                break;
        }

        // The result is set as the title text in onCreate.
        return title;
    }

    // ==============================================================================================
    // getAccountLevelTitleInfo(int levelChangesDirection)
    // Get textual description of what happen to level
    // ==============================================================================================
    private String getAccountLevelTitleInfo(int levelChangesDirection) {

        String info;

        // Same code mapping as getAccountLevelTitle, here for the explanatory text under the
        // title.
        switch (levelChangesDirection) {

            case 1 : // increased level

                info = getString(R.string.actLevelChanges_levelIncreasedExplanation);
                break;

            case -1 : // decreased level

                info = getString(R.string.actLevelChanges_levelDecreasedExplanation);
                break;

            case 999 : // decreased level

                info = getString(R.string.actLevelChanges_levelDecreasedExplanation);
                break;

            default :

                // Unknown directions yield an empty string, so the detail label shows nothing.
                info = "";
                break;
        }

        return info;
    }

    // ==============================================================================================
    // getAccountLevelName (int levelCode)
    // Load name of level depending on code in parameter
    // ==============================================================================================
    private String getAccountLevelName(int levelCode) {

        String levelName;

        // Level codes run from -1 (ZERO) to 3 (TRAINER). Known names are uppercased with the
        // locale of the current resource configuration, so casing follows the app language.
        switch (levelCode) {

            case -1 : // ZERO
                levelName = getString(R.string.user_level_zero).toUpperCase(getResources().getConfiguration().locale);
                break;
            case 0 : // BASIC
                levelName = getString(R.string.user_level_basic).toUpperCase(getResources().getConfiguration().locale);
                break;
            case 1 : // ADVANCE
                levelName = getString(R.string.user_level_advance).toUpperCase(getResources().getConfiguration().locale);
                break;
            case 2 : // PRO
                levelName = getString(R.string.user_level_pro).toUpperCase(getResources().getConfiguration().locale);
                break;
            case 3 : // TRAINER
                levelName = getString(R.string.user_level_trainer).toUpperCase(getResources().getConfiguration().locale);
                break;
            default :
                // Out-of-range codes get the not-available text, and this text is not uppercased.
                levelName = getString(R.string.various_not_available_long);
        }

        return levelName;
    }

    // ==============================================================================================
    // getAccountExpirationDate()
    // Read date from settings and format it
    // ==============================================================================================
    private String getAccountExpirationDate() {

        String expDate;
        // The stored value is read as seconds, and the default 0 means no expiration is known.
        long expirationDate = PrefUtils.getLong(activity
                , R.string.settings_profile_user_account_expire_key
                , 0);

        // A zero value is shown as not available rather than formatted as a date.
        if (expirationDate == 0) {
            expDate = getString(R.string.various_not_available_long);
        } else {
            // Converts seconds to the milliseconds the formatter takes; for example 86400 stored
            // becomes 86400000.
            expDate = StringUtils.formatDateDMY(expirationDate * 1000L);
        }

        return expDate;
    }

    // ==============================================================================================
    // getAccountLevelFeatures(int levelCode, RelativeLayout layInfoDetails)
    // This method loads and display individual available features depending on the account level
    // Layout for each feature is loaded from a resource and overlapped under the other
    // ==============================================================================================
    @SuppressLint("InflateParams")
    private void getAccountLevelFeatures(int levelCode, RelativeLayout layInfoDetails) {

        String[] arrFeatAvailability;

        // Picks the feature array for the level using the same codes as getAccountLevelName.
        switch (levelCode) {

            case -1 : // ZERO
                arrFeatAvailability = getResources()
                        .getStringArray(R.array.actLevelChanges_arrFeaturesAvailabilityZero);
                break;
            case 0 : // BASIC
                arrFeatAvailability = getResources()
                        .getStringArray(R.array.actLevelChanges_arrFeaturesAvailabilityBasic);
                break;
            case 1 : // ADVANCED
                arrFeatAvailability = getResources()
                        .getStringArray(R.array.actLevelChanges_arrFeaturesAvailabilityAdvanced);
                break;
            case 2 : // PRO
                arrFeatAvailability = getResources()
                        .getStringArray(R.array.actLevelChanges_arrFeaturesAvailabilityPro);
                break;
            case 3 : // TRAINER
                arrFeatAvailability = getResources()
                        .getStringArray(R.array.actLevelChanges_arrFeaturesAvailabilityTrainer);
                break;
            default :
                // Unknown codes return before any row is added, leaving the container as inflated.
                return;
        }

        // This array now contains parsed info on whether specific feature is available with
        // this account level
        // Here load feature row by row and overlap it under the other
        for (int i = 1; i <= arrFeatAvailability.length; i++) {

            // Inflating with a null parent means the row gets its layout parameters only from
            // layParams below.
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            RelativeLayout myRelLayout =
                    (RelativeLayout) layoutInflater.inflate(R.layout.row_advanced_features_list, null);
            // Row ids start at 1, so row i can anchor on row i-1, and the first row's anchor of 0
            // counts as no rule in RelativeLayout, which puts it at the top.
            myRelLayout.setId(i); // item 0 leave empty

            // Read line captions from array
            String[] values = arrFeatAvailability[i - 1].split(">");

            // Load image and title
            ((ImageView) myRelLayout.findViewById(R.id.rFeatList_imgAvailable))
                    .setImageResource(values[0].equals("Y") ? R.drawable.ico_feat_avail : R.drawable.ico_feat_not_avail);
            ((TextView) myRelLayout.findViewById(R.id.rFeatList_txtName)).setText(values[1]);

            // Add individual line in the parent
            RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Stacks row i directly below the row with id i-1; for example row 3 sits under row 2,
            // which produces a vertical list.
            layParams.addRule(RelativeLayout.BELOW, i-1);
            // Each row is added with its own params, so the below-rule applies inside
            // layInfoDetails.
            layInfoDetails.addView(myRelLayout, layParams);
        }
    }

    // ==============================================================================================
    // backActivity()
    // Main close activity method
    // ==============================================================================================
    private void backActivity() {

        // The flag set in onCreate decides the target: after a level change it goes to the main
        // screen, otherwise back to settings.
        if (isFromLevelChanging) {

            // Go back to main activity
            Intent intent = new Intent(this, MainActivity.class);
            // Same marker as in the no-extras redirect of onCreate.
            intent.putExtra("FromActivity", SplashActivity.class.getSimpleName());
            startActivity(intent);
            // Finishing stops this screen from coming back when the user presses back on the main
            // screen.
            finish();

        } else {

            // Go back to settings
            Intent intent = new Intent(activity, SettingsActivity.class);
            // Settings is started again and this activity is finished, so back does not return
            // here.
            startActivity(intent);
            finish();

        }
    }

    // =============================================================================================
    // onCreateOptionsMenu(Menu menu)
    // =============================================================================================
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {

        // Load menu with e-shop action
        getSupportMenuInflater().inflate(R.menu.just_eshop, menu);
        // Returning true makes the inflated e-shop menu visible.
        return true;
    }

    // =============================================================================================
    // onOptionsItemSelected(MenuItem item)
    // =============================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handles only Up and the e-shop item, and any other item falls through unhandled.
        switch (item.getItemId()) {

            case android.R.id.home : // up button

                backActivity();
                break;

            case R.id.menu_just_eshop : // e-shop

                // Opens the shop page in a browser using the stored Context.
                SystemUtils.openEshopInBrowser(activity); // open e-shop page
                break;
        }
        // Returns false even for the items handled above.
        return false;
    }

    // ==============================================================================================
    // onClick()_btnClose
    // ==============================================================================================
    public void onClick_btnClose(View view) {

        // The close button leaves the screen the same way as the back key and Up.
        backActivity();
    }

}
