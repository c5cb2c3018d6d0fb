/*
 * Shows the training-type chooser and turns each tap into a launch of the next screen. Distance,
 * time, circuit and challenge open MultiListActivity, manual and automatic plans open
 * CalendarSchedulerActivity, and free and calories sessions go straight to MainActivity. The
 * account level read from preferences in onCreate decides which branch runs: levels -1 and 0 get a
 * payment dialog instead of the plan screens, and only levels above 1 see equipment choices. Two
 * nested dialog fragments gather extra input; the host creates each one, shows it under the tag
 * "dialog", then calls passData to hand over the activity and data provider before the dialog is
 * built. Every forward path finishes this activity, and back or any menu item returns to
 * MainActivity.
 */
package ch.bribedex.sphmtb.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.PayDialog;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class TrainingTypeSelectActivity extends SherlockFragmentActivity {

    /**
     * Same object as this, kept so the anonymous listeners and the dialogs can reach the activity
     * without qualifying this.
     */
    private Activity activity;
    /**
     * Shared by several click handlers; each overwrites it just before starting the next screen,
     * so it carries nothing from one tap to the next.
     */
    private Intent intent;

    /**
     * Read once in onCreate, with -1 when the preference is absent. The listeners below branch on
     * this captured value, so a level change only takes effect when the activity is recreated. The
     * calories handler is the exception, because it rereads the preference.
     */
    private int accountLevel;
    /**
     * Pay badges over the manual and automatic entries, shown only for levels -1 and 0.
     */
    private ImageView imgManualPay, imgAutomaticPay;
    private LinearLayout layFreeTraining, layTimeTraining, layDistanceTraining, layCaloriesTraining, layCircuitTraining;
    private LinearLayout layChallengeTraining, layManualTraining, layAutomaticTraining;

    /**
     * Source of equipment lists, also handed to both dialogs through passData.
     */
    private TDTrainerProviderUtils tdTrainerProviderUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_type_select);
        activity = this;
        tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);

        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);

        layFreeTraining = (LinearLayout) findViewById(R.id.aTrainingType_layFreeTraining);
        layTimeTraining = (LinearLayout) findViewById(R.id.aTrainingType_layTimeTraining);
        layDistanceTraining = (LinearLayout) findViewById(R.id.aTrainingType_layDistanceTraining);
        layCaloriesTraining = (LinearLayout) findViewById(R.id.aTrainingType_layCaloriesTraining);
        layCircuitTraining = (LinearLayout) findViewById(R.id.aTrainingType_layCircuitTraining);
        layChallengeTraining = (LinearLayout) findViewById(R.id.aTrainingType_layChallengeTraining);
        layManualTraining = (LinearLayout) findViewById(R.id.aTrainingType_layManualTraining);
        layAutomaticTraining = (LinearLayout) findViewById(R.id.aTrainingType_layAutomaticTraining);
        imgManualPay = (ImageView) findViewById(R.id.aTrainingType_imgManualPay);
        imgAutomaticPay = (ImageView) findViewById(R.id.aTrainingType_imgAutomaticPay);

        layFreeTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isEquipShown;
                // Only accounts above level 1 get an equipment choice. For example, level 1 takes
                // the else branch and starts a plain free session exactly as level 0 does.
                if (accountLevel > 1) {
                    isEquipShown = true;
                } else {
                    isEquipShown = false;
                }

                if (isEquipShown) {
                    // Only equipment of type 1 is offered. An empty result skips the dialog, since
                    // the picker would hold nothing beyond Default.
                    List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
                    if (equipments.size() > 0) {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Removing any fragment already tagged "dialog" in the same transaction
                        // keeps a second tap from stacking two pickers. Adding to the back stack
                        // lets Back close the dialog rather than this activity.
                        Fragment prev = fm.findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        // Create and show the dialog.
                        EquipmentOnlyPreference myEquipmentDialog = new EquipmentOnlyPreference();
                        myEquipmentDialog.show(ft, "dialog");
                        // Called after show because the transaction commit is deferred.
                        // onCreateDialog runs only once it executes, and by then these fields are
                        // set.
                        myEquipmentDialog.passData(0, -1, activity, tdTrainerProviderUtils);
                    } else {
                        // Equipment -2 is the same id the pickers give their Default entry, so
                        // this launch matches choosing Default.
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.putExtra("PathType", 1);
                        intent.putExtra("SessionId", -1L);
                        intent.putExtra("Equipment", -2);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                } else {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("PathType", 1);
                    intent.putExtra("SessionId", -1L);
                    intent.putExtra("Equipment", -2);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });

        // Distance, time and circuit all open MultiListActivity with destination SetPath; only the
        // SourceActivity string differs between them.
        layDistanceTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(activity, MultiListActivity.class);
                intent.putExtra("DestinationActivity", "SetPath");
                intent.putExtra("SourceActivity", "Distance");
                activity.startActivity(intent);
                activity.finish();
            }
        });

        layTimeTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(activity, MultiListActivity.class);
                intent.putExtra("DestinationActivity", "SetPath");
                intent.putExtra("SourceActivity", "Time");
                activity.startActivity(intent);
                activity.finish();
            }
        });

        // Level -1 (no stored value) and level 0 see the pay badges and get PayDialog on both plan
        // entries. Every other level, including 1, goes to the calendar scheduler.
        if (accountLevel == -1 || accountLevel == 0) {
            imgAutomaticPay.setVisibility(View.VISIBLE);
            imgManualPay.setVisibility(View.VISIBLE);

            layManualTraining.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PayDialog(activity, 1).show();
                }
            });

            layAutomaticTraining.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PayDialog(activity, 1).show();
                }
            });

        } else {
            // INVISIBLE rather than GONE keeps the badge space, so the rows keep the same layout
            // at every account level.
            imgAutomaticPay.setVisibility(View.INVISIBLE);
            imgManualPay.setVisibility(View.INVISIBLE);

            layManualTraining.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent(activity, CalendarSchedulerActivity.class);
                    // The SourceActivity extra is the only difference between the manual and
                    // automatic launches of CalendarSchedulerActivity.
                    intent.putExtra("SourceActivity", "TrainingManualSelected");
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

            layAutomaticTraining.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent(activity, CalendarSchedulerActivity.class);
                    intent.putExtra("SourceActivity", "TrainingAutomaticSelected");
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
        }

        layCaloriesTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                CaloriesPreference myCaloriesDialog = new CaloriesPreference();
                myCaloriesDialog.show(ft, "dialog");

                // Read fresh from preferences at tap time instead of using the accountLevel field
                // captured in onCreate.
                int userAccountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
                // pathId -1L is sent unchanged as the PathId extra of the calories session.
                myCaloriesDialog.passData(-1L, userAccountLevel, activity, tdTrainerProviderUtils);
            }
        });

        layCircuitTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(activity, MultiListActivity.class);
                intent.putExtra("DestinationActivity", "SetPath");
                intent.putExtra("SourceActivity", "Circuit");
                activity.startActivity(intent);
                activity.finish();
            }
        });

        // Challenge differs from the other list entries by asking for the SetHistory destination
        // instead of SetPath.
        layChallengeTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(activity, MultiListActivity.class);
                intent.putExtra("DestinationActivity", "SetHistory");
                intent.putExtra("SourceActivity", "Challenge");
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item is handled the same way, the up button included: restart MainActivity and
        // close this screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        return false;
    }

    @Override
    public void onBackPressed() {
        // Does not call super; it starts MainActivity explicitly and finishes, so back always
        // lands on MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Dialog that asks for a calorie target, plus equipment for levels above 1, and launches a
     * PathType 4 session in MainActivity. Its fields come only from passData, which must run
     * before onCreateDialog reads them.
     */
    public static class CaloriesPreference extends DialogFragment {

        EditText eTxtCalories;

        private TDTrainerProviderUtils tdTrainerProviderUtils;
        private Activity activity;

        private TextView txtEquipment;
        private Spinner spnrEquip;
        /**
         * Parallel to equipName: spinner position n maps to equipIds[n], and slot 0 is the Default
         * entry with id -2.
         */
        int equipIds[];
        private CharSequence[] equipName;
        private ArrayAdapter<CharSequence> adapterEquip;

        long pathId;
        private int userAccountLevel;
        /**
         * -1 means nothing chosen yet and makes OK start nothing; -2 means default equipment.
         */
        int chosenEquipmentConfiguration = -1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_calories_picker, null);

            eTxtCalories = (EditText) layout.findViewById(R.id.dCalories_txtCalories);

            txtEquipment = (TextView) layout.findViewById(R.id.dCalories_lblEquipChoice);
            spnrEquip = (Spinner) layout.findViewById(R.id.dCalories_spnrEquip);

            boolean isEquipShown;

            // Uses the level handed over by passData, not a fresh preference read.
            if (userAccountLevel > 1) {
                isEquipShown = true;
            } else {
                isEquipShown = false;
            }

            if (isEquipShown) {
                txtEquipment.setVisibility(View.VISIBLE);
                spnrEquip.setVisibility(View.VISIBLE);
                List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
                // Both arrays are one longer than the list to leave slot 0 for Default. With 3
                // equipments, positions 1 to 3 hold them in query order.
                equipName = new String[equipments.size() + 1];
                equipIds = new int[equipments.size() + 1];
                equipName[0] = "Default";
                equipIds[0] = -2;
                int i = 1;
                for (Equipment equipment : equipments) {
                    equipName[i] = equipment.getName();
                    // Ids are narrowed to int because the Equipment extra is sent as an int.
                    equipIds[i] = (int) equipment.getId();
                    i++;
                }

                adapterEquip = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, equipName);
                adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
                spnrEquip.setAdapter(adapterEquip);

                // With no equipment the spinner is disabled and the choice is fixed at -2, so OK
                // does not wait on a selection that cannot change.
                if (equipments.size() > 0) {
                    spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            chosenEquipmentConfiguration = equipIds[position];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else {
                    spnrEquip.setEnabled(false);
                    chosenEquipmentConfiguration = -2;
                }
            } else {
                txtEquipment.setVisibility(View.GONE);
                spnrEquip.setVisibility(View.GONE);
                // Without the equipment row the session always uses the default id -2.
                chosenEquipmentConfiguration = -2;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calories_dialog_title);
            builder.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    String calories;
                    // Empty input is treated as "0", and "0" blocks the launch. For example, "" or
                    // "0" starts nothing, while "250" is sent as the string PathTarget "250".
                    if (eTxtCalories.getText().toString().isEmpty()) {
                        calories = "0";
                    } else {
                        calories = eTxtCalories.getText().toString();
                    }
                    // The check compares text, so input such as "00" is not equal to "0" and
                    // passes through.
                    if ((!calories.equals("0"))) {
                        // Still -1 means the spinner has not reported a selection yet, and the tap
                        // then starts nothing.
                        if (chosenEquipmentConfiguration != -1) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("PathType", 4);
                            intent.putExtra("PathId", pathId);
                            intent.putExtra("PathTarget", calories);
                            intent.putExtra("Equipment", chosenEquipmentConfiguration);
                            getActivity().startActivity(intent);
                            // Finishes the host activity, so the chooser does not stay under the
                            // new session.
                            getActivity().finish();
                            dialog.dismiss();
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.setView(layout);

            return builder.create();
        }

        /**
         * Stores the values onCreateDialog reads. pathID is unboxed into a long field, so a null
         * argument throws NullPointerException.
         */
        public void passData(Long pathID, int userAccountLevel, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils) {
            this.pathId = pathID;
            this.userAccountLevel = userAccountLevel;
            this.activity = activity;
            this.tdTrainerProviderUtils = tdTrainerProviderUtils;
        }
    }

    /**
     * Equipment-only picker for the free session. Unlike CaloriesPreference it always shows the
     * spinner. When passData has not supplied them, it falls back to the host activity and a new
     * provider.
     */
    public static class EquipmentOnlyPreference extends DialogFragment {

        private TDTrainerProviderUtils tdTrainerProviderUtils;
        Activity activity;

        private Spinner spnrEquip;
        int equipIds[];
        private CharSequence[] equipName;
        private ArrayAdapter<CharSequence> adapterEquip;

        int chosenEquipmentConfiguration = -1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_equipment_only, null);

            // The fallbacks cover a fragment built without passData having run, for example when
            // the fragment manager restores it.
            if (activity == null) {
                activity = getActivity();
            }
            if (tdTrainerProviderUtils == null) {
                tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
            }

            spnrEquip = (Spinner) layout.findViewById(R.id.dEquipment_spnrEquip);
            spnrEquip.setVisibility(View.VISIBLE);
            // Same Default-plus-equipment layout as in CaloriesPreference; with an empty list only
            // Default (-2) is offered.
            List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
            equipName = new String[equipments.size() + 1];
            equipIds = new int[equipments.size() + 1];
            equipName[0] = "Default";
            equipIds[0] = -2;
            int i = 1;
            for (Equipment equipment : equipments) {
                equipName[i] = equipment.getName();
                equipIds[i] = (int) equipment.getId();
                i++;
            }

            adapterEquip = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, equipName);
            adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
            spnrEquip.setAdapter(adapterEquip);

            spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    chosenEquipmentConfiguration = equipIds[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.equipment_picker_dialog_title);
            builder.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Same launch as the host's direct free-session start, except that the chosen
                    // id replaces -2.
                    if (chosenEquipmentConfiguration != -1) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("PathType", 1);
                        intent.putExtra("SessionId", -1L);
                        intent.putExtra("Equipment", chosenEquipmentConfiguration);
                        // Starts and finishes through the stored activity. That is the host set by
                        // passData, or getActivity() from the fallback above.
                        activity.startActivity(intent);
                        activity.finish();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.setView(layout);

            return builder.create();
        }

        /**
         * Keeps only the activity and provider. The launch always sends PathType 1 and SessionId
         * -1L whatever is passed here.
         */
        public void passData(int pathType, long sessionId, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils) {
            this.activity = activity;
            this.tdTrainerProviderUtils = tdTrainerProviderUtils;
        }
    }
}
