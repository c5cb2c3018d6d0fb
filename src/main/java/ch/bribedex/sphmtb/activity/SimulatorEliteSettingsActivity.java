/*
 * Shows and edits the settings used when simulating with an Elite trainer: the trainer model, the
 * wheel size and the device number, all kept in shared preferences through PrefUtils. onCreate
 * needs "ID" and "From" extras and reads the three preferences into labels. Each row click opens
 * one of three nested dialog fragments, which save the new value and write straight into the
 * owning activity's package-visible labels. Every way out (back, up or the close button) goes
 * through backActivity, which restarts the calling screen with the same session id.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;

public class SimulatorEliteSettingsActivity extends SherlockFragmentActivity {

    private static final String TAG = "SPH." + SimulatorEliteSettingsActivity.class.getSimpleName();

    TextView lblTrainerModel;
    TextView lblWheelSize;
    TextView lblDeviceNumber;

    /**
     * Released in onDestroy if it is set.
     */
    AntPlusBikeCadencePcc bcPcc = null;

    private Activity activity;

    private FragmentManager fm;

    /**
     * Passed back unchanged as the "ID" extra when leaving, so the caller reopens the same
     * session.
     */
    private long sessionId;
    /**
     * Decides which screen backActivity returns to: "EliteSimulator" goes back to the simulator,
     * and any other value goes to the Elite test screen.
     */
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elite_simulator_settings);

        activity = this;

        fm = getSupportFragmentManager();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = this.getIntent().getExtras();
        sessionId = bundle.getLong("ID");
        from = bundle.getString("From");

        lblTrainerModel = (TextView) findViewById(R.id.aSettingsElite_lblChosenTrainerModel);
        lblWheelSize = (TextView) findViewById(R.id.aSettingsElite_lblWheelSizeInserted);
        lblDeviceNumber = (TextView) findViewById(R.id.aSettingsElite_lblDeviceNumberInserted);

        // Lettura delle preferenze

        // Trainer model
        int trainerModel = PrefUtils.getInt(activity, R.string.simulating_elite_trainer_model_key, 0);
        // A negative stored model is reset to 0 and written back, so the lookup below always uses
        // a non-negative index.
        if (trainerModel < 0) {
            trainerModel = 0;
            PrefUtils.setInt(activity, R.string.simulating_elite_trainer_model_key, trainerModel);
        }
        // Index 0 of the trainer array is never shown and stands for no choice; any other stored
        // value is the array position chosen in TrainerModelChoiceDialog.
        lblTrainerModel.setText(trainerModel == 0 ? getString(R.string.various_not_available_long) : getResources().getStringArray(R.array.elite_trainers)[trainerModel]);

        // The wheel-size row is only made visible for model 1; for other models the row keeps the
        // visibility the layout gives it.
        if (PrefUtils.getInt(activity, R.string.simulating_elite_trainer_model_key, 0) == 1) {
            // Mostro la riga della ruota
            ((RelativeLayout)findViewById(R.id.aSettingsElite_layWheelSize)).setVisibility(View.VISIBLE);
        }

        // Wheel size
        float wheelSize = PrefUtils.getFloat(activity, R.string.trainer_custom_wheel_size_key, 0.0F);
        // A stored value of 0 (the default when nothing was saved) means no wheel size was ever
        // set.
        if (wheelSize != 0.0F) {
            // The stored value is diameter * 8.89 * PI, so dividing gives back the diameter
            int wheelDiameter = (int) Math.round(wheelSize/27.9287597689935);
            // For example, a stored 19550.13 divided by 27.9288 gives 700.0, which is rounded to a
            // 700 diameter for display.
            lblWheelSize.setText(StringUtils.formatWheelSize(activity, wheelDiameter, PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0)));
        }
        else {
            lblWheelSize.setText(R.string.various_not_available_long);
        }

        // Device number
        int deviceNumber = PrefUtils.getInt(activity, R.string.simulating_elite_device_number_key, 1);
        // Falls back to 1 when no device number has been saved, which matches the dialog's rule
        // that only values above zero are stored.
        lblDeviceNumber.setText(String.valueOf(deviceNumber));

    }

    @Override
    protected void onDestroy() {
        // If a cadence connection is held, its access is released and the field cleared before the
        // activity is torn down.
        if (bcPcc != null) {
            bcPcc.releaseAccess();
            bcPcc = null;
        }

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back does not just pop this activity; it starts the calling screen again and finishes
        // this one.
        backActivity();
    }

    private void backActivity() {
        Intent i;
        // This throws if the "From" extra was missing, because from is then null.
        if (from.equals("EliteSimulator")) {
            i = new Intent(activity, MainSimulatorEliteActivity.class);
        }
        else {
            i = new Intent(activity, MainEliteTestActivity.class);
        }
        // Only the session id is forwarded; other extras the caller may need are not carried back.
        i.putExtra("ID", sessionId);
        activity.startActivity(i);
        activity.finish();
    }


    public void onClick_aSettingsElite_btnClose(View view) {
        backActivity();
    }

    // Menu
    public boolean onCreateOptionsMenu(Menu menu) {

        // An empty menu is inflated so the action bar shows only the up button set in onCreate.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.empty, menu);
        return true;

    }

    /**
     * Home (the up arrow) behaves like back; every item, handled or not, is reported as consumed
     * by returning true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                backActivity();
                break;

        }

        return true;

    }


    public void onClick_layTrainerModelField(View view) {
        Log.d(TAG, "Modifico il modello di trainer...");
        // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
        // only one settings dialog is open at a time; adding to the back stack lets back close the
        // dialog first.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = new TrainerModelChoiceDialog();
        newFragment.show(ft, "dialog");
    }

    public void onClick_layDeviceNumber(View view) {
        Log.d(TAG, "Modifico il device number del trainer...");
        // Same single-dialog pattern as the trainer-model row, under the shared "dialog" tag.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = new DeviceNumberDialog();
        newFragment.show(ft, "dialog");
    }

    public void onClick_layWheelSize(View view) {
        Log.d(TAG, "Modifico il diametro ruota del trainer (solo per Elite Real TurboMuin)...");
        // Same single-dialog pattern, under the shared "dialog" tag.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = new WheelSizeDialog();
        newFragment.show(ft, "dialog");
    }


    /**
     * Lets the user type a device number, stores it and updates the activity's device number
     * label.
     */
    public static class DeviceNumberDialog extends DialogFragment{
        EditText txtDeviceNumber;

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_elite_device_number,  null);

            txtDeviceNumber = (EditText) layout.findViewById(R.id.dDeviceNumber_txtDeviceNumber);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.aEliteSettings_device_number_title);
            dialog.setNegativeButton(this.getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String devNumStr = txtDeviceNumber.getText().toString();
                    // Empty input leaves the stored value and the label unchanged.
                    if (!devNumStr.isEmpty()) {
                        int devNumInt = Integer.parseInt(devNumStr);
                        // Zero and negative numbers are ignored, so the saved device number always
                        // stays above zero.
                        if (devNumInt > 0) {

                            // Salvataggio del device number
                            PrefUtils.setInt(getActivity(), R.string.simulating_elite_device_number_key, devNumInt);

                            ((SimulatorEliteSettingsActivity)getActivity()).lblDeviceNumber.setText(devNumStr);

                            dialog.dismiss();
                        }
                    }
                }
            });
            dialog.setView(layout);

            return dialog.create();
        }
    }

    /**
     * Lists the trainer names and stores the tapped position as the trainer model, showing the
     * wheel-size row only for position 1.
     */
    public static class TrainerModelChoiceDialog extends DialogFragment{
        private ListView list;
        /**
         * Holds this fragment so the item listener can dismiss it; see the note on the builder
         * below.
         */
        TrainerModelChoiceDialog dialog;

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_bluetooth_list,  null);

            dialog = this;

            list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);

            String[] values = getResources().getStringArray(R.array.elite_trainers);

            // Built from the same string array that onCreate reads, so a list position is also the
            // index later used to find the label text.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, values);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    // Position 0 is stored too, and the label then shows the not-available text as
                    // in onCreate.
                    if (position >= 0) {
                        // Salvataggio del trainer model
                        PrefUtils.setInt(getActivity(), R.string.simulating_elite_trainer_model_key, position);

                        ((SimulatorEliteSettingsActivity)getActivity()).lblTrainerModel.setText(position == 0 ? getString(R.string.various_not_available_long) : getResources().getStringArray(R.array.elite_trainers)[position]);

                        // Unlike onCreate, this branch also hides the wheel row when another model
                        // is picked.
                        if (position == 1) {
                            // Mostro la riga della ruota
                            ((RelativeLayout)getActivity().findViewById(R.id.aSettingsElite_layWheelSize)).setVisibility(View.VISIBLE);
                        }
                        else {
                            ((RelativeLayout)getActivity().findViewById(R.id.aSettingsElite_layWheelSize)).setVisibility(View.GONE);
                        }
                    }

                    // Runs for every tap, so the dialog closes even when nothing was saved.
                    dialog.dismiss();

                }

            });

            // This local builder shares its name with the field; the item listener above is
            // declared before it, so it still uses the field. Moving this line above the listener
            // would make the name refer to the builder, which has no dismiss() method, and the
            // code would no longer compile.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.aEliteSettings_trainer_model_title);
            dialog.setNegativeButton(this.getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog.setView(layout);

            return dialog.create();
        }

    }

    /**
     * Asks for a wheel diameter in millimetres or inches, depending on the user's unit preference,
     * and stores it as 8.89 * PI times the clamped diameter in millimetres.
     */
    @SuppressLint("InflateParams")
    public static class WheelSizeDialog extends DialogFragment{
        EditText txtWheelSize;
        private TextView lblWheelSizeUnit;

        /**
         * Read once when the dialog is built; both the unit label and convertSizeIfNeeded depend
         * on it.
         */
        int measureUnits;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_wheel_size,  null);

            // Lettura delle preferenze (dell'unità di misura)
            measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);

            txtWheelSize = (EditText) layout.findViewById(R.id.dWheelSize_txtWeelSize);
            lblWheelSizeUnit = (TextView) layout.findViewById(R.id.dWheelSize_lblWeelSizeUnit);
            if (measureUnits == 0) {
                lblWheelSizeUnit.setText(R.string.unit_millimeter);
            }
            else {
                lblWheelSizeUnit.setText(R.string.unit_inch);
            }

            AlertDialog.Builder wheelSizeDialog = new AlertDialog.Builder(getActivity());
            wheelSizeDialog.setTitle(R.string.aEliteSettings_wheel_size_title);
            wheelSizeDialog.setNegativeButton(this.getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            wheelSizeDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String wheelSizeStr = txtWheelSize.getText().toString();
                    if (!wheelSizeStr.isEmpty()) {
                        // The parsed value is clamped, converted to millimetres if needed and
                        // rounded to a whole number before it is shown or stored.
                        int wheelSizeClean = (int)Math.round(convertSizeIfNeeded(wheelSizeStr));

                        ((SimulatorEliteSettingsActivity)getActivity()).lblWheelSize.setText(StringUtils.formatWheelSize(getActivity(), wheelSizeClean, measureUnits));

                        // Salvataggio della grandezza della ruota
                        // La salviamo come millimetri, quindi se l'unità di misura è invece l'inch
                        // dobbiamo eseguire la conversione

                        float wheelCircumference = (float)(wheelSizeClean*8.89F*Math.PI);

                        // For example, a 700 mm diameter gives 700 * 8.89 * PI, about 19550.13,
                        // which onCreate divides back to 700.
                        PrefUtils.setFloat(getActivity(), R.string.trainer_custom_wheel_size_key, wheelCircumference);

                        dialog.dismiss();
                    }
                }
            });
            wheelSizeDialog.setView(layout);

            return wheelSizeDialog.create();
        }

        /**
         * Returns a diameter in millimetres limited to 400 to 800. Input in inches is first
         * multiplied by 25.4, so 29 becomes 736.6 (737 after the caller rounds it), and 10 becomes
         * 254, which is raised to 400.
         */
        final double convertSizeIfNeeded(String value) {
            // Text that is not a number makes this throw a NumberFormatException.
            double returnValue = Double.parseDouble(value);
            if (measureUnits == 0) {  // Millimetri
                if (returnValue > 800.0) {
                    returnValue = 800.0;
                }
                else if (returnValue < 400.0) {
                    returnValue = 400.0;
                }
            }
            else {  // Inch
                // The limits are checked after the conversion, so they apply in millimetres
                // whatever unit was typed.
                returnValue = returnValue*25.4;
                if (returnValue > 800.0) {
                    returnValue = 800.0;
                }
                else if (returnValue < 400.0) {
                    returnValue = 400.0;
                }
            }

            return returnValue;
        }
    }

}
