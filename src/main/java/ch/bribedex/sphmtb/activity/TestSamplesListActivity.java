/*
 * Shows one stored test's samples in a list, under a header with the test's date, start and stop
 * times, method, offset and increment. The user can fill in heart rate and lactic acid for each
 * sample through dialogs, lock the test as read-only, and open a chart fragment over the list.
 * onCreate reads the test id from the intent, loads the Test and binds a cursor of its samples to
 * TestSampleCursorAdapter. A parallel list of sample ids, read in the same "_id" order, maps a
 * tapped row position to its sample. The edit dialogs call back into updateTestSample, and the
 * shared flags inChart, isTestLocked and isTestModified steer back navigation, row taps and the
 * toast shown on leaving.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.fragment.TestChartFragment;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.List;

/**
 * Dialog layouts and adapter rows are inflated with a null parent, so the lint warning about that
 * is silenced for the whole class.
 */
@SuppressLint("InflateParams")
public class TestSamplesListActivity extends SherlockFragmentActivity {

    /**
     * Only used by the Log.d call when the read-only procedure starts.
     */
    private static final String TAG = "SPH." + TestSamplesListActivity.class.getSimpleName();

    // Parameters for the bindingListView
    private static final String[] TestSamplesUiBindFrom = new String[]{
            "_id",
            "sample_interval",
            "sample_index",
            "heart_rate",
            "lactic_acid",
            "sample_value"};

    /**
     * getView reads both arrays by fixed index rather than by matching them up. to[0] is the
     * sample number, to[1] lactic acid, to[2] heart rate, to[3] the speed or power text and to[4]
     * its icon. Changing the order of either array changes which column lands in which view.
     */
    private static final int[] TestSamplesUiBindTo = new int[]{
            R.id.rTestSample_txtSampleNumber,
            R.id.rTestSample_txtAcidLactic,
            R.id.rTestSample_txtHeartRate,
            R.id.rTestSample_txtSampleValue,
            R.id.rTestSample_imgSampleValue};

    // Variables for the activity
    private ListView listView;
    /**
     * Kept as a field so onDestroy can reach the adapter's cursor and close it.
     */
    private ListAdapter mAdapter;

    /**
     * A value of 2 makes the header and each row show power; any other value shows speed. The
     * adapter reads it directly from the activity.
     */
    private int testType;
    /**
     * Read from the "TestId" extra. It selects both the Test and its samples.
     */
    private Long testId;
    /**
     * Loaded once from preferences, default 0, and used by the adapter when it formats speed.
     */
    private int measureUnits = 0;
    /**
     * True while the chart frame is visible. While it is set, both back handlers only hide the
     * chart and go no further.
     */
    private boolean inChart = false;
    /**
     * Starts as the test's readonly flag equal to 1. MakeTestReadonlyDialog also sets it after a
     * successful lock. While it is true, tapping a row opens no edit dialog.
     */
    private boolean isTestLocked = false;
    /**
     * Set by updateTestSample. It only decides whether a "test modified" toast appears when
     * backActivity leaves the screen.
     */
    private boolean isTestModified = false;
    /**
     * Taken from the "SourceActivity" extra. backActivity navigates away only when it is
     * "MainList" or "MainTest".
     */
    private String from;

    /**
     * Sample ids sorted by "_id", the same order as the adapter's cursor, so list position i
     * corresponds to testSamplesId.get(i).
     */
    private List<Long> testSamplesId;

    /**
     * Gives access to tests and samples. It is obtained once in onCreate.
     */
    private TDTrainerProviderUtils tdTrainerProviderUtils;
    /**
     * The support fragment manager. It is used for the helper, edit and lock dialogs and for the
     * chart fragment.
     */
    private FragmentManager fm;
    private TestChartFragment fragment;
    /**
     * Stored in onCreateOptionsMenu so the back handlers can make the chart action visible again.
     */
    private Menu menuActivity;
    /**
     * Set to this in onCreate so the anonymous listeners can reach the activity.
     */
    private Activity activity;
    /**
     * Assigned only when the chart is first shown. The back handlers touch it only while inChart
     * is true, and inChart is set after this assignment.
     */
    public FrameLayout fragmentLayout;
    /**
     * The bar holding the read-only button and its help button. It is hidden when the test is
     * already locked or once locking succeeds.
     */
    private RelativeLayout layReadonly;
    private Button btnReadonly;
    private ImageButton btnHelpReadonly;

    /**
     * Header fields showing the test's date, start and stop times, offset, increment and method.
     */
    private TextView txtDate, txtStartTime, txtStopTime, txtOffset, txtIncrementValue, txtTestModel;

    /**
     * The last values parsed in updateTestSample. Empty input becomes 0.
     */
    private float insertedLacticAcid;
    private int insertedHeartrate;
    /**
     * Loaded once in onCreate. The same instance is handed to MakeTestReadonlyDialog, which
     * changes and saves it.
     */
    private Test test;

    // %%%**********************************************************************************************************************************
    // %%%   app life cycle
    // %%%**********************************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the header, the read-only bar, the sample list and the listeners, then
        // reconnects a lock dialog that survived recreation.
        super.onCreate(savedInstanceState);

        // set the layout
        setContentView(R.layout.activity_test_samples_list);
        // Kept so the anonymous listeners and the helper dialog can be given this activity.
        activity = this;
        // Both the Test and its sample cursor come through this object.
        tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Preference read with a default of 0. The header code below reads the same preference
        // again into a local variable.
        measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

        // get the fragmentManager
        fm = getSupportFragmentManager();

        // get the activity's parameters
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras. Bundle.getLong returns 0 when "TestId" is absent.
        from = bundle.getString("SourceActivity");
        testId = bundle.getLong("TestId");

        // get the Test() instance
        test = tdTrainerProviderUtils.getTest(testId);

        // get references to UI elements
        txtDate = (TextView) findViewById(R.id.aTestSamples_txtDate);
        txtTestModel = (TextView) findViewById(R.id.aTestSamples_txtTestModel);
        txtStartTime = (TextView) findViewById(R.id.aTestSamples_txtStartTime);
        txtStopTime = (TextView) findViewById(R.id.aTestSamples_txtStopTime);
        txtOffset = (TextView) findViewById(R.id.aTestSamples_txtOffset);
        txtIncrementValue = (TextView) findViewById(R.id.aTestSamples_txtIncrement);

        layReadonly = (RelativeLayout) findViewById(R.id.aTestSamples_layReadonly);
        btnReadonly = (Button) findViewById(R.id.aTestSamples_btnMakeReadonly);
        btnHelpReadonly = (ImageButton) findViewById(R.id.aTestSamples_btnHelpReadonly);

        // if the layout must be hidden ...
        isTestLocked = (test.getReadonly() == 1);
        // A locked test gets no read-only bar. Otherwise the help button gets a listener that
        // shows the read-only help.
        if (isTestLocked) {
            layReadonly.setVisibility(View.GONE);
        } else {
            btnHelpReadonly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A helper dialog is shown only when none with this tag is already present, so
                    // repeated taps do not stack copies.
                    Fragment prev = fm.findFragmentByTag("helper_dialog");
                    if (prev == null) {
                        FragmentTransaction ft = fm.beginTransaction();
                        // Because the transaction is on the back stack, pressing back pops it and
                        // removes the helper dialog.
                        ft.addToBackStack(null);
                        HelperDialog myHelperDialog = new HelperDialog();
                        // The dialog receives its context and help topic before show commits the
                        // transaction.
                        myHelperDialog.passData(activity, Constants.HELP_TEST_READONLY);
                        myHelperDialog.show(ft, "helper_dialog");
                    }
                }
            });
        }

        // set the date UI elements
        long startDate = test.getStartTimestamp();
        // The stored timestamp is in seconds and Calendar wants milliseconds. For example,
        // 1,000,000 s becomes 1,000,000,000 ms.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1000l * startDate);

        String year = Integer.toString(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so 1 is added to get the usual month number.
        String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));
        String second = Integer.toString(calendar.get(Calendar.SECOND));
        // Every part shorter than two characters gets a leading zero. For example, hour 9, minute
        // 5 and second 7 become "09:05:07". A four-digit year is left as it is.
        if (year.length() == 1) year = "0" + year;
        if (month.length() == 1) month = "0" + month;
        if (day.length() == 1) day = "0" + day;
        if (hour.length() == 1) hour = "0" + hour;
        if (minute.length() == 1) minute = "0" + minute;
        if (second.length() == 1) second = "0" + second;

        // The date is written as day/month/year from the start timestamp only.
        txtDate.setText(day + "/" + month + "/" + year);
        txtStartTime.setText(hour + ":" + minute + ":" + second);

        // For the stop timestamp only the time of day is shown, padded the same way as the start
        // time.
        long stopDate = test.getStopTimestamp();
        calendar.setTimeInMillis(1000l * stopDate);
        hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        minute = Integer.toString(calendar.get(Calendar.MINUTE));
        second = Integer.toString(calendar.get(Calendar.SECOND));
        if (hour.length() == 1) hour = "0" + hour;
        if (minute.length() == 1) minute = "0" + minute;
        if (second.length() == 1) second = "0" + second;
        txtStopTime.setText(hour + ":" + minute + ":" + second);

        // set the test method title
        if (test.getTestMode() == 1)
            txtTestModel.setText(R.string.test_list_method_conconi);
        else
            txtTestModel.setText(R.string.test_list_method_mader);

        // set the measure unit in the header summary
        testType = test.getTestType();
        // Type 2 formats offset and increment as power. Any other type formats them as speed in
        // the user's measure units.
        if (testType == 2) {
            String hillValue = StringUtils.formatPower(activity, test.getSamplesOffset(), true);
            txtOffset.setText(hillValue);
            hillValue = StringUtils.formatPower(activity, test.getSamplesIncrement(), true);
            txtIncrementValue.setText(hillValue);
        } else {
            // This local variable hides the field of the same name, but reads the same preference.
            int measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
            String speedValue = StringUtils.formatSpeed(activity, test.getSamplesOffset(), measureUnits, true);
            txtOffset.setText(speedValue);
            speedValue = StringUtils.formatSpeed(activity, test.getSamplesIncrement(), measureUnits, true);
            txtIncrementValue.setText(speedValue);
        }

        // get a reference to the ListView
        listView = (ListView) activity.findViewById(R.id.aTestSamples_List);

        // populate the listView with a custom adapter
        testSamplesId = tdTrainerProviderUtils.getAllTestSamplesIDs(testId, "_id");

        // Selects only the rows whose test_id_fk equals this test's id, ordered by "_id" to match
        // testSamplesId.
        String selection = "test_id_fk=?";
        String selectionArgs[] = new String[1];
        selectionArgs[0] = Long.toString(testId);

        Cursor cursor = tdTrainerProviderUtils.getTestSampleCursor(selection, selectionArgs, "_id");

        // The from and to arrays are passed to the adapter, whose getView reads them by index.
        mAdapter = new TestSampleCursorAdapter(activity, R.layout.row_test_sample, cursor, TestSamplesUiBindFrom, TestSamplesUiBindTo);
        listView.setAdapter(mAdapter);
        // The list takes focus so it can be driven by keys straight away.
        listView.setFocusable(true);
        listView.requestFocus();

        // implement the listView'onItemClickListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position is used as an index into testSamplesId. This relies on the cursor and the
            // id list being sorted the same way.
            public void onItemClick(AdapterView<?> ViewContainer, View view, int position, long posId) {

                // When the test is locked, a tap does nothing.
                if (!isTestLocked) {
                    FragmentTransaction ft = fm.beginTransaction();
                    // Any earlier dialog tagged "dialog" is removed in the same transaction that
                    // shows the new one, so only one edit or lock dialog exists at a time.
                    Fragment prev = fm.findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // The stored sample provides the values that pre-fill the dialog.
                    TestSample testsample = tdTrainerProviderUtils.getTestSample(testSamplesId.get(position));

                    // Test mode 1 asks for heart rate only. Any other mode asks for lactic acid
                    // and heart rate. passData runs after show because commit only schedules the
                    // transaction, so onCreateDialog runs after the fields are set.
                    if (test.getTestMode() == 1) {
                        TestConconiSampleValuesDialog conconiDialog = new TestConconiSampleValuesDialog();
                        conconiDialog.show(ft, "dialog");
                        conconiDialog.passData(((TestSamplesListActivity) activity), testSamplesId.get(position), testsample.getHeartrate());
                    } else {
                        TestMaderSampleValuesDialog maderDialog = new TestMaderSampleValuesDialog();
                        maderDialog.show(ft, "dialog");
                        maderDialog.passData(((TestSamplesListActivity) activity), testSamplesId.get(position), testsample.getLacticAcid(), testsample.getHeartrate());
                    }
                }
            }
        });

        // the make readonly button
        btnReadonly.setOnClickListener(new View.OnClickListener() {
            // Opens the confirmation dialog that checks the samples and locks the test.
            public void onClick(View v2) {
                Log.d(TAG, "Starting test-closure procedure...");
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                MakeTestReadonlyDialog makeTestReadonlyDialogDialog = new MakeTestReadonlyDialog();
                makeTestReadonlyDialogDialog.show(ft, "dialog");
                // layReadonly is handed over so the dialog can hide the bar once locking succeeds.
                makeTestReadonlyDialogDialog.passData(((TestSamplesListActivity) activity), test, layReadonly);
            }
        });

        // When the activity is recreated, a lock dialog restored by the fragment manager has lost
        // the references passData gave it. They are supplied again here. The edit dialogs save
        // their own fields instead.
        Fragment prevDialog = fm.findFragmentByTag("dialog");
        if (prevDialog instanceof MakeTestReadonlyDialog) {
            ((MakeTestReadonlyDialog) prevDialog).passData(this, test, layReadonly);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu; this adds items to the action bar if it is present
        getSupportMenuInflater().inflate(R.menu.test_samples_list, menu);
        // The menu is kept so the chart action can be shown again later.
        menuActivity = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ids that no case handles.
        switch (item.getItemId()) {
            // The up arrow behaves exactly like the back key.
            case android.R.id.home:
                backActivity();
                break;

            case R.id.action_show_chart:
                // faccio partire il Grafico solo se non sono già nel grafico
                if (!inChart) {
                    // The chart opens only when every sample has the value its mode needs: heart
                    // rate for mode 1, lactic acid for mode 2. The first sample missing its value
                    // shows a toast and stops the check. For other modes no sample is checked.
                    boolean hasValue = true;
                    List<TestSample> samplesList = tdTrainerProviderUtils.getAllTestSamples(testId);

                    for (TestSample sample : samplesList) {
                        if (test.getTestMode() == 1) {
                            if (sample.getHeartrate() == 0) {
                                hasValue = false;
                                Toast.makeText(activity, R.string.test_chart_not_available, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        } else if (test.getTestMode() == 2) {
                            if (sample.getLacticAcid() == 0) {
                                hasValue = false;
                                Toast.makeText(activity, R.string.test_chart_not_available, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                    if (hasValue) {
                        Bundle fragmentBundle = new Bundle();
                        // Any mode other than 1 is passed to the chart as 2, and any type other
                        // than 2 is passed as 1.
                        if (test.getTestMode() == 1) {
                            fragmentBundle.putInt("TestMode", 1);
                        } else {
                            fragmentBundle.putInt("TestMode", 2);
                        }
                        if (test.getTestType() == 2)
                            fragmentBundle.putInt("TestType", 2);
                        else
                            fragmentBundle.putInt("TestType", 1);
                        fragmentBundle.putLong("TestId", testId);
                        // The chart receives the number of samples in the list that was just
                        // checked.
                        fragmentBundle.putInt("TestSamples", samplesList.size());

                        fragmentLayout = (FrameLayout) findViewById(R.id.aTestSamples_pager);
                        fragmentLayout.setVisibility(View.VISIBLE);
                        // A fragment is added only when the container holds none. If one is
                        // already there, it stays in the container, and the new instance built
                        // here is only stored in the field.
                        fragment = (TestChartFragment) fm.findFragmentById(R.id.aTestSamples_pager);

                        if (fragment == null) {
                            FragmentTransaction ft = fm.beginTransaction();
                            fragment = (TestChartFragment) Fragment.instantiate(activity, TestChartFragment.class.getName(), fragmentBundle);
                            ft.add(R.id.aTestSamples_pager, fragment);
                            ft.commit();
                        } else {
                            fragment = (TestChartFragment) Fragment.instantiate(activity, TestChartFragment.class.getName(), fragmentBundle);
                        }
                        // Set only on the path that shows the chart. A missing value leaves the
                        // list showing.
                        inChart = true;
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is routed through backActivity so an open chart is closed before the screen is
        // left.
        backActivity();
    }

    /**
     * Public so code outside the activity can close the chart. It does the same as the first
     * branch of backActivity and does nothing when no chart is shown.
     */
    public void backFromChart() {
        if (inChart) {
            fragmentLayout.setVisibility(View.GONE);
            menuActivity.findItem(R.id.action_show_chart).setVisible(true);
            inChart = false;
        }
    }

    /**
     * Closing the chart takes priority. Otherwise the activity moves to the test history in
     * MultiListActivity and finishes, but only when it was opened from "MainList" or "MainTest".
     * Any other source makes this a no-op.
     */
    private void backActivity() {
        if (inChart) {
            fragmentLayout.setVisibility(View.GONE);
            menuActivity.findItem(R.id.action_show_chart).setVisible(true);
            inChart = false;
        } else {
            if (from.equals("MainList") || from.equals("MainTest")) {
                if (isTestModified) {
                    Toast.makeText(activity, R.string.toast_test_modified, Toast.LENGTH_SHORT).show();
                }
                // The "DestinationActivity" extra asks MultiListActivity for its "TestHistory"
                // view.
                Intent intent = new Intent(activity, MultiListActivity.class);
                intent.putExtra("DestinationActivity", "TestHistory");
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * The cursor that onCreate opened is closed here. The cast holds because mAdapter is always a
     * TestSampleCursorAdapter, which is a SimpleCursorAdapter.
     */
    protected void onDestroy() {
        if (mAdapter != null) {
            Cursor cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
            if (cursor != null) cursor.close();
        }
        super.onDestroy();
    }

    /**
     * This method store input values on the 'testsample' selected to be filled (<i>from</i> the generic 'row_test_sample.xml' layout
     * <i>to</i> the 'dialog_test_sample_values_XXX.xml')
     *
     * @param lacticAcid
     * @param heartrate
     * @param id         (the 'id' is used to identify the selected testsample)
     */
    final synchronized void updateTestSample(String lacticAcid, String heartrate, long id) {

        // An empty string becomes 0, which the row shows as unknown. Any other text must parse, or
        // this throws NumberFormatException. For example, "4.5" becomes 4.5f, and the Conconi
        // dialog's "0.0" stores 0.
        insertedLacticAcid = lacticAcid.isEmpty() ? 0 : Float.parseFloat(lacticAcid);
        insertedHeartrate = heartrate.isEmpty() ? 0 : Integer.parseInt(heartrate);

        // get the 'testsample' selected by the user (caught from activity's listView)
        TestSample testSample = tdTrainerProviderUtils.getTestSample(id);
        testSample.setLacticAcid(insertedLacticAcid);
        testSample.setHeartrate(insertedHeartrate);
        tdTrainerProviderUtils.updateTestSample(testSample);

        // get the 'test' where the 'testsample' was previously associated, in order to set a local update (if the 'testsample' value is modified, the test must be synchronized)
        Test test = tdTrainerProviderUtils.getTest(testSample.getTestId());
        test.setSynctime(-1L);
        tdTrainerProviderUtils.updateTest(test);
        // Only affects the toast shown on leaving.
        isTestModified = true;
    }

    // %%%**********************************************************************************************************************************
    // %%%   fragment dialog to make test readonly
    // %%%**********************************************************************************************************************************
    public static class MakeTestReadonlyDialog extends DialogFragment {

        /**
         * All fields are null until passData runs. The activity calls passData again after
         * recreation.
         */
        TestSamplesListActivity activity;
        Test closingTest;
        TDTrainerProviderUtils tdTrainerProviderUtils;
        RelativeLayout closingLayout;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder deletDialog = new AlertDialog.Builder(getActivity());
            // The provider is obtained here because passData does not supply it.
            tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());

            deletDialog.setTitle(R.string.make_readonly_dialog_title);
            deletDialog.setMessage(R.string.make_readonly_dialog_message);
            deletDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // before proceed to test closure, check if is possible to close the test
                    boolean procedureFailed = false;
                    // Mode 1 needs a non-zero heart rate on every sample. Any other mode needs
                    // both a non-zero heart rate and a non-zero lactic acid. The first failing
                    // sample shows a toast and the test stays unlocked.
                    List<TestSample> closingTestSamples = tdTrainerProviderUtils.getAllTestSamples(closingTest.getId());
                    for (TestSample closingTestSample : closingTestSamples) {
                        if (closingTest.getTestMode() == 1) {
                            if (closingTestSample.getHeartrate() == 0) {
                                Toast.makeText(activity, getString(R.string.make_readonly_procedure_failed), Toast.LENGTH_LONG).show();
                                procedureFailed = true;
                                break;
                            }
                        } else {
                            if (closingTestSample.getHeartrate() == 0 || closingTestSample.getLacticAcid() == 0) {
                                Toast.makeText(activity, getString(R.string.make_readonly_procedure_failed), Toast.LENGTH_LONG).show();
                                procedureFailed = true;
                                break;
                            }
                        }
                    }

                    // if procedure has not failed than proceed, otherwise exit the closure dialog
                    if (!procedureFailed) {
                        // make the test readonly ...
                        closingTest.setReadonly(1);
                        // The readonly flag and synctime -1 are saved in one updateTest call on
                        // the activity's own Test instance.
                        closingTest.setSynctime(-1L);
                        tdTrainerProviderUtils.updateTest(closingTest);
                        // From here on, tapping a row no longer opens an edit dialog.
                        activity.isTestLocked = true;

                        // toast to inform operation done
                        Toast.makeText(activity, R.string.toast_test_closed, Toast.LENGTH_SHORT).show();

                        // Hides the read-only bar passed in through passData.
                        closingLayout.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                }
            });
            deletDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Cancel only dismisses. Nothing is changed.
            return deletDialog.create();
        }

        /**
         * Must be called before the OK button is pressed, because the OK handler uses all three
         * fields.
         */
        public void passData(TestSamplesListActivity activity, Test closingTest, RelativeLayout closingLayout) {
            this.activity = activity;
            this.closingTest = closingTest;
            this.closingLayout = closingLayout;
        }
    }

    // %%%**********************************************************************************************************************************
    // %%%   subclass for dialogs input (one for each type of test)
    // %%%**********************************************************************************************************************************
    public static class TestConconiSampleValuesDialog extends DialogFragment {

        /**
         * The heart rate that pre-fills the field. A value of 0 means the field starts empty.
         */
        private int dialogHeartRate;
        long testId;
        TestSamplesListActivity activity;
        EditText txtHeartrate;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // inflate the custom dialog layout
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_test_sample_values_conconi, null, false);

            // After recreation passData is not called, so the sample id and the pre-fill value
            // come back from the saved state, and the activity comes from getActivity.
            if (savedInstanceState != null) {
                testId = savedInstanceState.getLong("testId");
                dialogHeartRate = savedInstanceState.getInt("dialogHeartRate");
            }
            activity = (TestSamplesListActivity) getActivity();

            txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate);

            // A stored 0 is shown as an empty field rather than "0".
            if (dialogHeartRate == 0) {
                txtHeartrate.setText("");
            } else {
                txtHeartrate.setText(String.valueOf(dialogHeartRate));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.set_test_sample_values);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // An empty field saves nothing. Any entered value is limited to 30–220 with a
                    // toast. For example, "250" is saved as "220" and "12" as "30".
                    String heartrate = txtHeartrate.getText().toString();
                    if (!heartrate.isEmpty()) {
                        float heartrateNumeric = Float.parseFloat(heartrate);
                        if (heartrateNumeric > 220) {
                            heartrate = String.valueOf(220);
                            Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
                        } else if (heartrateNumeric < 30) {
                            heartrate = String.valueOf(30);
                            Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
                        }
                        ((TestSamplesListActivity) getActivity()).updateTestSample(Float.toString(0), heartrate, testId);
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
         * Saves the sample id and the original heart rate, not the text being typed, so after
         * rotation the field shows the value it started with.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putLong("testId", testId);
            outState.putInt("dialogHeartRate", dialogHeartRate);
        }

        /**
         * Id is the sample id from the tapped row. It is stored in testId, and updateTestSample
         * looks it up as a sample.
         */
        public void passData(TestSamplesListActivity activity, long Id, int defaultHeartRate) {
            this.activity = activity;
            this.testId = Id;
            this.dialogHeartRate = defaultHeartRate;
        }
    }

    public static class TestMaderSampleValuesDialog extends DialogFragment {

        /**
         * The values that pre-fill the two fields. A value of 0 leaves a field empty.
         */
        private float dialogAcidLactic;
        private int dialogHeartRate;
        long testId;
        TestSamplesListActivity activity;
        EditText txtLacticAcid, txtHeartrate;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // inflate the custom dialog layout
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_test_sample_values_mader, null, false);

            // Same restore path as the Conconi dialog: the sample id and pre-fill values come from
            // the saved state, and the activity comes from getActivity.
            if (savedInstanceState != null) {
                testId = savedInstanceState.getLong("testId");
                dialogAcidLactic = savedInstanceState.getFloat("dialogAcidLactic");
                dialogHeartRate = savedInstanceState.getInt("dialogHeartRate");
            }
            activity = (TestSamplesListActivity) getActivity();

            txtLacticAcid = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid);
            txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate);

            // Zero values are shown as empty fields so the hint or blank appears instead of "0".
            if (dialogHeartRate == 0) {
                txtHeartrate.setText("");
            } else {
                txtHeartrate.setText(String.valueOf(dialogHeartRate));
            }
            if (dialogAcidLactic == 0) {
                txtLacticAcid.setText("");
            } else {
                txtLacticAcid.setText(String.valueOf(dialogAcidLactic));
            }

            // The OK handler checks both fields, limits them to their ranges, then calls
            // updateTestSample.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.set_test_sample_values);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // get the textBox contents
                    String lacticAcid = txtLacticAcid.getText().toString();
                    String heartrate = txtHeartrate.getText().toString();
                    // A lone "." counts as empty so it never reaches Float.parseFloat.
                    if (lacticAcid.equals("."))
                        lacticAcid = "";

                    // check if the textBoxes have been filled
                    boolean isLacticAcidInserted = lacticAcid.isEmpty() ? false : true;
                    boolean isHeartrateInserted = heartrate.isEmpty() ? false : true;

                    // if contents are valid then proceed to data update ...
                    if (isLacticAcidInserted || isHeartrateInserted) {

                        boolean shouldShowToast = false;

                        // check entry for lactic acid
                        if (isLacticAcidInserted) {
                            // Lactic acid is limited to 1–25. For example, "30" is saved as "25.0"
                            // and "0.5" as "1.0".
                            float lacticAcidNumeric = Float.parseFloat(lacticAcid);
                            if (lacticAcidNumeric > 25) {
                                lacticAcid = String.valueOf(25f);
                                shouldShowToast = true;
                            } else if (lacticAcidNumeric < 1) {
                                lacticAcid = String.valueOf(1f);
                                shouldShowToast = true;
                            }
                        } else {
                            lacticAcid = "";
                        }

                        // check entry for heart rate
                        if (isHeartrateInserted) {
                            // Heart rate is limited to 30–220, the same range as in the Conconi
                            // dialog.
                            float heartrateNumeric = Float.parseFloat(heartrate);
                            if (heartrateNumeric > 220) {
                                heartrate = String.valueOf(220);
                                shouldShowToast = true;
                            } else if (heartrateNumeric < 30) {
                                heartrate = String.valueOf(30);
                                shouldShowToast = true;
                            }
                        } else {
                            heartrate = "";
                        }
                        // if a wrong entry as happened inform the user
                        if (shouldShowToast) {
                            Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
                        }

                        ((TestSamplesListActivity) getActivity()).updateTestSample(lacticAcid, heartrate, testId);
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
         * Saves the sample id and the original pre-fill values, not the text currently typed.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putLong("testId", testId);
            outState.putFloat("dialogAcidLactic", dialogAcidLactic);
            outState.putInt("dialogHeartRate", dialogHeartRate);
        }

        /**
         * Id is the sample id of the tapped row.
         */
        public void passData(TestSamplesListActivity activity, long Id, float defaultAcidLactic, int defaultHeartRate) {
            this.activity = activity;
            this.testId = Id;
            this.dialogAcidLactic = defaultAcidLactic;
            this.dialogHeartRate = defaultHeartRate;
        }
    }

    /**
     * An inner, non-static class so each row can read the activity's testType and measureUnits.
     */
    public class TestSampleCursorAdapter extends SimpleCursorAdapter {

        private int layout;
        private Context context;
        private String[] from;
        private int[] to;
        /**
         * The cursor is kept so getView can move it to each row's position itself.
         */
        private Cursor c;

        // allows the instantiation of the adapter
        public TestSampleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {

            // The superclass receives the same cursor and arrays. Row content is filled in by the
            // getView override below.
            super(context, layout, c, from, to);
            this.c = c;
            this.context = context;
            this.layout = layout;
            this.from = from;
            this.to = to;
        }

        // View's manual management
        @Override
        public View getView(int pos, View inView, ViewGroup parent) {

            // A recycled row is reused. A new one is inflated only when none is passed in.
            View v = inView;
            if (v == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, matching the lint suppression on the class.
                v = inflater.inflate(this.layout, null);
            }

            // move the cursor to the actual position
            this.c.moveToPosition(pos);

            // get the data
            int index = this.c.getInt(this.c.getColumnIndexOrThrow(this.from[2]));
            // A heart rate of 0 is shown as the unknown-value text instead of a formatted rate.
            int heartRate = this.c.getInt(this.c.getColumnIndexOrThrow(this.from[3]));
            // A lactic acid of 0 is likewise shown as unknown. These are the zeros that empty
            // dialog fields produce.
            float acidLactic = this.c.getFloat(this.c.getColumnIndexOrThrow(this.from[4]));
            // When testType is 2, sample_value is shown as power with a power icon. Otherwise it
            // is shown as speed in the user's measure units with a speed icon.
            float sampleValue = this.c.getFloat(this.c.getColumnIndexOrThrow(this.from[5]));

            // manage the rows layout
            ((TextView) v.findViewById(this.to[0])).setText(Integer.toString(index));

            // Heart Rate
            if (heartRate == 0) {
                ((TextView) v.findViewById(this.to[2])).setText(R.string.value_unknown);
            } else {
                ((TextView) v.findViewById(this.to[2])).setText(StringUtils.formatHeartrate(context, heartRate, true));
            }

            // Acid Lactic
            if (acidLactic == 0) {
                ((TextView) v.findViewById(this.to[1])).setText(R.string.value_unknown);
            } else {
                ((TextView) v.findViewById(this.to[1])).setText(StringUtils.formatAcidLactic(context, acidLactic));
            }

            // Speed / Power
            if (testType != 2) {
                ((TextView) v.findViewById(this.to[3])).setText(StringUtils.formatSpeed(context, sampleValue, measureUnits, true));
                ((ImageView) v.findViewById(this.to[4])).setImageResource(R.drawable.ic_speed);
            } else {
                ((TextView) v.findViewById(this.to[3])).setText(StringUtils.formatPower(context, sampleValue, true));
                ((ImageView) v.findViewById(this.to[4])).setImageResource(R.drawable.ic_power);
            }

            //  Background - could be unique for every row ...
            v.setBackgroundResource(R.drawable.listitem_default);

            // Every row gets the same default background before it is returned.
            return v;
        }
    }
}
