package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Locale;

/**
 *
 * The Account Create activity screen edits the user profile: first and last name, birth date, gender, measure units,
 * weight, height and nationality. It is the first step of the account creation (Splash, AccountCreate, AccountPhoto,
 * AccountData) and the profile editor of the Main activity (Main, AccountCreate, AccountPhoto).
 * The receiving parameter SourceActivity is "Splash", "SplashBack" (back from AccountPhoto) or "Main". Back goes to
 * the Main activity for "Main", to the Splash activity otherwise.
 *
 */

public class AccountCreateActivity extends SherlockFragmentActivity {

    private static final String TAG = "SPH." + AccountCreateActivity.class.getSimpleName();
    private static final float LB_PER_KG = 2.2046226F;
    private static final float CM_PER_FT = 30.48F;

    private Activity activity;
    private String from; /**< Value received from the SourceActivity to know where we come from. */
    private EditText eTxtFirstName, eTxtLastName, eTxtWeight, eTxtHeight, eTxtNationality;
    private Button btnBirthDate; /**< Shows the birth date and opens the date picker. */
    private RadioGroup rgGender, rgUnits;
    private TextView lblWeightUnit, lblHeightUnit;
    private String birthDate; /**< Birth date as stored in the preferences (dd/MM/yyyy), "" when not set. */
    private int measureUnits; /**< Units of the weight and height fields: 0 metric (kg, cm), 1 imperial (lb, ft). */


    /**
     *
     * On start initialize all the activity views with the profile saved in the preferences.
     *
     * @param savedInstanceState
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_create);
        activity = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //- Set parent activity
        from = this.getIntent().getExtras().getString("SourceActivity");

        eTxtFirstName   = (EditText) findViewById(R.id.aAccountCreate_eTxtFirstName);
        eTxtLastName    = (EditText) findViewById(R.id.aAccountCreate_eTxtLastName);
        eTxtWeight      = (EditText) findViewById(R.id.aAccountCreate_eTxtWeight);
        eTxtHeight      = (EditText) findViewById(R.id.aAccountCreate_eTxtHeight);
        eTxtNationality = (EditText) findViewById(R.id.aAccountCreate_eTxtNationality);
        btnBirthDate    = (Button) findViewById(R.id.aAccountCreate_btnBirthDate);
        rgGender        = (RadioGroup) findViewById(R.id.aAccountCreate_rgGender);
        rgUnits         = (RadioGroup) findViewById(R.id.aAccountCreate_rgUnits);
        lblWeightUnit   = (TextView) findViewById(R.id.aAccountCreate_lblWeightUnit);
        lblHeightUnit   = (TextView) findViewById(R.id.aAccountCreate_lblHeightUnit);

        //- Show the saved profile
        eTxtFirstName.setText(PrefUtils.getString(activity, R.string.settings_profile_user_firstname_key, ""));
        eTxtLastName.setText(PrefUtils.getString(activity, R.string.settings_profile_user_lastname_key, ""));
        birthDate = PrefUtils.getString(activity, R.string.settings_profile_user_birthdate_key, "");
        if (!birthDate.isEmpty()) {
            btnBirthDate.setText(birthDate);
        }
        rgGender.check(PrefUtils.getBoolean(activity, R.string.settings_profile_user_gender_key, true) ?
                R.id.aAccountCreate_rbMale : R.id.aAccountCreate_rbFemale);
        measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
        rgUnits.check(measureUnits == 0 ? R.id.aAccountCreate_rbMetric : R.id.aAccountCreate_rbImperial);
        float weight = PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0);
        if (weight != 0) {
            eTxtWeight.setText(String.format(Locale.US, "%.1f", measureUnits == 0 ? weight : weight * LB_PER_KG));
        }
        int height = PrefUtils.getInt(activity, R.string.settings_profile_user_height_cm_key, 0);
        if (height != 0) {
            eTxtHeight.setText(String.format(Locale.US, "%.1f", measureUnits == 0 ? height : height / CM_PER_FT));
        }
        int nationality = PrefUtils.getInt(activity, R.string.settings_profile_user_nationality_id_key, 0);
        if (nationality != 0) {
            eTxtNationality.setText(String.valueOf(nationality));
        }
        showUnits();

        //- Switching the units converts the weight and height already typed
        rgUnits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                measureUnits = (checkedId == R.id.aAccountCreate_rbImperial) ? 1 : 0;
                convertField(eTxtWeight, measureUnits == 1 ? LB_PER_KG : 1 / LB_PER_KG);
                convertField(eTxtHeight, measureUnits == 1 ? 1 / CM_PER_FT : CM_PER_FT);
                showUnits();
            }
        });

        btnBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar date = Calendar.getInstance();
                if (!birthDate.isEmpty()) {
                    date.set(Integer.parseInt(birthDate.substring(6, 10)), Integer.parseInt(birthDate.substring(3, 5)) - 1,
                            Integer.parseInt(birthDate.substring(0, 2)));
                }
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        birthDate = String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year);
                        btnBirthDate.setText(birthDate);
                    }
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //- Next button: save the profile and go on to the photo
        ((Button) findViewById(R.id.aAccountCreate_btnNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfileAndContinue();
            }
        });
    }


    /**
     *
     * Checks that names, birth date, weight and height are given and that weight and height lie within the limits of the
     * chosen units, saves the profile in the preferences, marks it as changed and starts the AccountPhoto activity.
     *
     */

    private void saveProfileAndContinue() {
        String firstName = eTxtFirstName.getText().toString().trim();
        String lastName = eTxtLastName.getText().toString().trim();
        String weightText = eTxtWeight.getText().toString().trim();
        String heightText = eTxtHeight.getText().toString().trim();
        if (firstName.isEmpty() || lastName.isEmpty() || birthDate.isEmpty() || weightText.isEmpty() || heightText.isEmpty()) {
            Toast.makeText(activity, R.string.activity_account_create_not_all_fields, Toast.LENGTH_LONG).show();
            return;
        }
        float weight, height;
        try {
            weight = Float.parseFloat(weightText);
            height = Float.parseFloat(heightText);
        } catch (NumberFormatException e) {
            Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
            return;
        }
        boolean isMetric = (measureUnits == 0);
        if (!isInRange(weight, isMetric ? Constants.MIN_USER_WEIGHT_METRIC : Constants.MIN_USER_WEIGHT_IMPERIAL,
                isMetric ? Constants.MAX_USER_WEIGHT_METRIC : Constants.MAX_USER_WEIGHT_IMPERIAL,
                isMetric ? R.string.unit_kilogram : R.string.unit_pound)
                || !isInRange(height, isMetric ? Constants.MIN_USER_HEIGHT_METRIC : Constants.MIN_USER_HEIGHT_IMPERIAL,
                isMetric ? Constants.MAX_USER_HEIGHT_METRIC : Constants.MAX_USER_HEIGHT_IMPERIAL,
                isMetric ? R.string.unit_centimeter : R.string.unit_feet)) {
            return;
        }
        String nationality = eTxtNationality.getText().toString().trim();

        PrefUtils.setString(activity, R.string.settings_profile_user_firstname_key, firstName);
        PrefUtils.setString(activity, R.string.settings_profile_user_lastname_key, lastName);
        PrefUtils.setString(activity, R.string.settings_profile_user_birthdate_key, birthDate);
        PrefUtils.setBoolean(activity, R.string.settings_profile_user_gender_key, rgGender.getCheckedRadioButtonId() == R.id.aAccountCreate_rbMale);
        PrefUtils.setInt(activity, R.string.settings_profile_user_measure_units_key, measureUnits);
        PrefUtils.setFloat(activity, R.string.settings_profile_user_weight_kg_key, isMetric ? weight : weight / LB_PER_KG);
        PrefUtils.setInt(activity, R.string.settings_profile_user_height_cm_key, Math.round(isMetric ? height : height * CM_PER_FT));
        PrefUtils.setInt(activity, R.string.settings_profile_user_nationality_id_key, nationality.isEmpty() ? 0 : Integer.parseInt(nationality));
        // Mark the user profile as changed
        PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
        Log.d(TAG, "Profile saved, going to the photo from " + from);

        Intent intent = new Intent(activity, AccountPhotoActivity.class);
        intent.putExtra("SourceActivity", from.equals("Main") ? "Main" : "Splash");
        activity.startActivity(intent);
        activity.finish();
    }


    /**
     *
     * Tells whether the value lies between min and max; if not, a toast shows the allowed range.
     *
     */

    private boolean isInRange(float value, float min, float max, int unitId) {
        if (value < min || value > max) {
            Toast.makeText(activity, getString(R.string.aAccountCreate_value_out_of_range, min, max, getString(unitId)), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     *
     * Multiplies the number typed in the field by factor; an empty field stays empty and text
     * that is not a number is cleared.
     *
     */

    private void convertField(EditText field, float factor) {
        String text = field.getText().toString().trim();
        if (!text.isEmpty()) {
            try {
                field.setText(String.format(Locale.US, "%.1f", Float.parseFloat(text) * factor));
            } catch (NumberFormatException e) {
                field.setText("");
            }
        }
    }


    private void showUnits() {
        lblWeightUnit.setText(measureUnits == 0 ? R.string.unit_kilogram : R.string.unit_pound);
        lblHeightUnit.setText(measureUnits == 0 ? R.string.unit_centimeter : R.string.unit_feet);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backActivity();
        return true;
    }

    @Override
    public void onBackPressed() {
        backActivity();
    }


    /**
     *
     * Leaves without saving: to the Main activity when we come from Main, to the Splash activity otherwise.
     *
     */

    private void backActivity() {
        Intent intent = new Intent(activity, from.equals("Main") ? MainActivity.class : SplashActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
