package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.SessionModelSubsession;
import ch.bribedex.sphmtb.content.SubsessionModel;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

        /**
         * Screen for creating or editing a session model. Subsession links are written to the
         * database as soon as they are added or marked removed, and are flagged with Adding and
         * Removing. Saving commits those flags and going back undoes them. In create mode the
         * links carry SessionModel.NO_SESSION_MODEL as their parent until the model itself is
         * inserted.
         */
        public class SessionModelCreateActivity extends SherlockFragmentActivity {
	
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private Activity activity;
	private long subId = -1L;
	private boolean listHasValue = false;
	private int subsPosition;
	private RelativeLayout layBackground;
	private RelativeLayout laySubs;
	private TextView txtSubs;
	private ImageButton btnImgEditSubs;
	private ImageButton btnImgDeleteSubs;
	private String whatToSee;
	private EditText etxtSessionName;
	private long sessionModelId = SessionModel.NO_SESSION_MODEL;
	private Button btnAddSub;
	private ImageButton btnHelpName;
	private ImageButton btnHelpSubList;
	private Button btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the layout
		setContentView(R.layout.activity_create_session_model);

		activity = this;

		// Access the content provider
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		// Back button on action bar
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		etxtSessionName = (EditText) findViewById(R.id.aAddSession_etxtSessionName);
		btnAddSub = (Button) findViewById(R.id.aAddSession_btnAddSub);
		laySubs = (RelativeLayout) findViewById(R.id.rLaySubsList);

		btnSave = (Button) findViewById(R.id.aAddSession_btnSave);

		btnHelpName = (ImageButton) findViewById(R.id.aAddSession_btnHelpSessionName);
		btnHelpSubList = (ImageButton) findViewById(R.id.aAddSession_btnHelpSubList);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			// Find the destination of the activity to know from where it comes
			whatToSee = bundle.getString("DestinationActivity");

			// If we come from CreateSessionModel
			if (whatToSee.equals("CreateSessionModel")
					|| whatToSee.equals("CreateSessionModelAM")) {

				// Change the title
			    activity.setTitle(R.string.title_activity_add_session);

				// Get the session name
				etxtSessionName.setText(bundle.getString("SessionName"));

				// Set the sessionModelId to a default value
				sessionModelId = SessionModel.NO_SESSION_MODEL;

			} else if (whatToSee.equals("EditSessionModel")
					|| whatToSee.equals("EditSessionModelAM")) {

				// Change the title
			    activity.setTitle(R.string.title_activity_edit_session);

				// Get the sessionModelId
				sessionModelId = bundle.getLong("SessionId");

				// Get the current sessionModel
                SessionModel sessionModel = tdTrainerProviderUtils.getSessionModel(sessionModelId);

				// Set the session name (in case it's modified and we don't
				// save, then to go back doesn't erase the name)
				etxtSessionName.setText(sessionModel.getName());
			}

			// Always find the subId
			subId = bundle.getLong("SubId");
			// A link is inserted here on each first arrival (not on recreation) with a SubId other than -1, before the list
			// is drawn, so the new row shows at once. In create mode it is attached to
			// NO_SESSION_MODEL and only gets a real parent in saveCreateSessionModel.
			if (subId != -1 && savedInstanceState == null) {

				// Get the subsessionModel
				SubsessionModel subsessionModel = tdTrainerProviderUtils.getSubsessionModel(subId);

				// Create a subsession model session to add it to the database
				SessionModelSubsession sessionModelSub = new SessionModelSubsession();
				sessionModelSub.setSessionModelId(sessionModelId);
				sessionModelSub.setSubsessionModelId(subsessionModel.getId());
				sessionModelSub.setName(subsessionModel.getName());
				sessionModelSub.setDescription(subsessionModel.getDescription());
				sessionModelSub.setSubsessionType(subsessionModel
						.getSubsessionType());
				sessionModelSub.setSubsessionValueMin(subsessionModel
						.getSubsessionValueMin());
				sessionModelSub.setSubsessionValueMax(subsessionModel
						.getSubsessionValueMax());
				sessionModelSub.setSubsessionValueBisMin(subsessionModel
						.getSubsessionValueBisMin());
				sessionModelSub.setSubsessionValueBisMax(subsessionModel
						.getSubsessionValueBisMax());
				sessionModelSub.setDuration(subsessionModel.getDuration());

				// Tell in the database that it's been added
				sessionModelSub.setAdding(1);

				// It's just been added, JustRemoving default value is 0
				sessionModelSub.setRemoving(0);

				// Adding is 1 so backActivity can delete this link if editing is abandoned; the
				// edit save clears it to keep the link.
				tdTrainerProviderUtils.insertSessionModelSubsession(sessionModelSub);

			}

			// Create the subsessionModelList visually
			createSubsessionList(sessionModelId);

		}

		// Create the listener for the help dialogs
		SessionModelCreateActivityOnClickListener helpOnClickListener = new SessionModelCreateActivityOnClickListener(
				activity, (getSupportFragmentManager()));

		// Create the listeners for Listener interface
		btnHelpName.setOnClickListener(helpOnClickListener);
		btnHelpSubList.setOnClickListener(helpOnClickListener);

		// Listener to save & go back to AllModels
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If we come from CreateSessionModel
				if (whatToSee.equals("CreateSessionModel")
						|| whatToSee.equals("CreateSessionModelAM")) {

					// Check if name is not empty
					if (etxtSessionName.getText().toString().isEmpty()) {
						Toast.makeText(activity, R.string.aAddSessionAlert,
								Toast.LENGTH_SHORT).show();
						return;
					} else if (listHasValue) { // Check that list has at least
												// one subModel
						boolean modified = saveCreateSessionModel();
						// listHasValue also counts rows marked removed, so a list whose rows are
						// all marked removed still passes the check above. A false result here
						// means the name is already taken. An empty list shows no message and
						// stays on this screen.
						if (modified) {

							Toast.makeText(activity,
									R.string.toast_session_model_created,
									Toast.LENGTH_SHORT).show();
							if (whatToSee.equals("CreateSessionModel")) {
								// Go back to ModelsActivity
								Intent intent = new Intent(activity,
										AllModelsActivity.class);
								intent.putExtra("WhatFragToShow",
										"SessionModels");
								activity.startActivity(intent);
								activity.finish();
							} else {
								// Go back to ModelsActivity
								Intent intent = new Intent(activity,
										AllModelsActivity.class);
								intent.putExtra("WhatFragToShow",
										"SessionModels");
								activity.startActivity(intent);
								activity.finish();
							}
						} else
							// That name is already used, so show a toast
							Toast.makeText(activity,
									R.string.various_duplicated_entry,
									Toast.LENGTH_SHORT).show();
					}

				}
				// If we come from EditSessionModel
				else if (whatToSee.equals("EditSessionModel")
						|| whatToSee.equals("EditSessionModelAM")) {

					// Get the current sessionModel
                    SessionModel sessionModelToUpdate = tdTrainerProviderUtils.getSessionModel(sessionModelId);
					
					// Check if the name has been changed ...
					if (!etxtSessionName.getText().toString().isEmpty()
							&& !sessionModelToUpdate.getName().equals(
									etxtSessionName.getText().toString())) {
						
						// ... and check if it's a duplicated name before
						// saving
						boolean isAlreadyUsed = tdTrainerProviderUtils.checkSessionModelNameForDuplicates(etxtSessionName
								.getText().toString());

						if (isAlreadyUsed) {
							// That name is already in the database, so
							// show a toast
							Toast.makeText(activity,
									R.string.various_duplicated_entry,
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							// If not, save the new sessionModel name
							sessionModelToUpdate.setName(etxtSessionName
									.getText().toString());
						}
					}
					
					// Delete all the SessionModelSubsessions just removed
					List<SessionModelSubsession> removedSessionModelSubs = tdTrainerProviderUtils.getSessionModelSubsessionsJustRemoved(sessionModelId);
					
					// Removed links are deleted before the full list is read below, so the count,
					// duration, positions and first and last ids cover only the kept rows.
					for (SessionModelSubsession removedSub : removedSessionModelSubs) {
						tdTrainerProviderUtils.deleteSessionModelSubsession(removedSub.getId());
					}
					
					// Just leave the just-added ones but set JustAdded to false
					List<SessionModelSubsession> addedSessionModelSubs = tdTrainerProviderUtils.getSessionModelSubsessionsJustAdded(sessionModelId);
					
					// Clearing Adding makes these links permanent; backActivity only deletes links
					// still flagged as added.
					for (SessionModelSubsession addedSub : addedSessionModelSubs) {
						// Tell in the database that it hasn't been added
						addedSub.setAdding(0);

						tdTrainerProviderUtils.updateSessionModelSubsession(addedSub);
					}
					

					// Run the subsession exactly in the same way
					// ALL the Subs
					List<SessionModelSubsession> sessionModelSubs = tdTrainerProviderUtils.getSessionModelSubsessions(sessionModelId);
					
					// 0 means "no id yet", which assumes 0 is never a row id. With no rows left,
					// firstId and lastId stay 0.
					long firstId = 0;
					long lastId = 0;
					int subsessionsCount = 0;
					int position = 0;
					int durationTotal = 0;
					for (SessionModelSubsession sessionModelSub : sessionModelSubs) {

						// Save the id of the first subsession
						if (firstId == 0) {
							firstId = sessionModelSub.getId();
						}

						// Continue to assign throughout it's over: the last one
						// is the last
						lastId = sessionModelSub.getId();

						subsessionsCount++;

						durationTotal += sessionModelSub.getDuration();

						// Set its position
						position++;

						// Positions are renumbered from 1 in list order, which closes gaps left by
						// deleted rows. Example: rows of 60, 120 and 30 left after a deletion get
						// positions 1, 2 and 3 and a durationTotal of 210.
						sessionModelSub.setPosition(position);

						tdTrainerProviderUtils.updateSessionModelSubsession(sessionModelSub);

					}
					
					// Save the number of subs in the SessionModel
					sessionModelToUpdate.setFirstId(firstId);
					sessionModelToUpdate.setLastId(lastId);
					sessionModelToUpdate
							.setSubsessionsCount(subsessionsCount);
					
					// To force the sync again
					sessionModelToUpdate.setSynctime(-1);
					
					// Save the duration total
					sessionModelToUpdate.setDuration(durationTotal);

					// Update the current sessionModel with the new values
					tdTrainerProviderUtils.updateSessionModel(sessionModelToUpdate);

					Toast.makeText(activity,
							R.string.toast_session_model_modified,
							Toast.LENGTH_SHORT).show();

					if (whatToSee.equals("EditSessionModel")) {
						// Go back to ModelsActivity
						Intent intent = new Intent(activity,
								AllModelsActivity.class);
						intent.putExtra("WhatFragToShow", "SessionModels");
						activity.startActivity(intent);
						activity.finish();
					} else {
						// Go back to ModelsActivity
						Intent intent = new Intent(activity,
								AllModelsActivity.class);
						intent.putExtra("WhatFragToShow", "SessionModels");
						activity.startActivity(intent);
						activity.finish();
					}

				}
			}
		});

		// Listener to go to AddSubsession activity from button "Add subsession"
		btnAddSub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Go to MultiListActivity using an Intent
				Intent intent = new Intent(activity, MultiListActivity.class);

				// Pass the sessionName
				if (etxtSessionName.getText().toString().isEmpty()) {
					intent.putExtra("SessionName", "");
				} else {
					intent.putExtra("SessionName", etxtSessionName.getText()
							.toString());
				}

				// Depending on which method we're running
				if (sessionModelId == SessionModel.NO_SESSION_MODEL) {
					// The source tells the next screen whether to come back in create or edit
					// mode; only edit mode needs SessionId.
					intent.putExtra("SourceActivity", "SessionModelCreate");
				} else {
					intent.putExtra("SourceActivity", "SessionModelEdit");
					intent.putExtra("SessionId", sessionModelId);
				}

				// Specify what to see
				intent.putExtra("DestinationActivity", "Subsession");

				// This screen finishes, so the typed name survives only through the SessionName
				// extra handed back.
				activity.startActivity(intent);
				activity.finish();

			}
		});

	}
	
	@Override
	public void onBackPressed() {
		// Perform your own backPressed() action here
		backActivity();
	}

	/**
	 * Undoes unsaved link changes, then returns to the models list. When editing, links added on
	 * this visit are deleted and removal marks are cleared. When creating, every link with no
	 * parent model is deleted, including ones marked removed.
	 */
	private void backActivity() {
		
		// Only in case we're editing a SessionModel
		if (sessionModelId != SessionModel.NO_SESSION_MODEL) {
			
			// Delete all the SessionModelSubsessions just added
			List<SessionModelSubsession> addedSessionModelSubs = tdTrainerProviderUtils.getSessionModelSubsessionsJustAdded(sessionModelId);
			
			for (SessionModelSubsession addedSubsession : addedSessionModelSubs) {
				tdTrainerProviderUtils.deleteSessionModelSubsession(addedSubsession.getId());
			}
			
			// For the SessionModelSubsessions to remove, reset their removing flag
			List<SessionModelSubsession> removedSessionModelSubs = tdTrainerProviderUtils.getSessionModelSubsessionsJustRemoved(sessionModelId);
			for (SessionModelSubsession removedSubsession : removedSessionModelSubs) {
				// Tell in the database that we don't have to remove it
				removedSubsession.setRemoving(0);
				tdTrainerProviderUtils.updateSessionModelSubsession(removedSubsession);
			}

		}
		else { // In case we're creating a SessionModel
			// Erase all the SessionModelSubsessions unlinked (sessionModelId == -1)
			tdTrainerProviderUtils.deleteUnlinkedSessionModelSubsessions();
		}
		
		//Intent reference
		Intent intent;

		// If we come from EditSession
		if (whatToSee.equals("EditSessionModel")) {
			intent = new Intent(activity, AllModelsActivity.class);
			intent.putExtra("WhatFragToShow", "SessionModels");
		} else if (whatToSee.equals("EditSessionModelAM")) {
			intent = new Intent(activity, AllModelsActivity.class);
			intent.putExtra("WhatFragToShow", "SessionModels");
		} else if (whatToSee.equals("CreateSessionModelAM")) {
			intent = new Intent(activity, AllModelsActivity.class);
			intent.putExtra("WhatFragToShow", "SessionModels");
		} else {
			// If we come from CreateSession
			intent = new Intent(activity, AllModelsActivity.class);
			intent.putExtra("WhatFragToShow", "SessionModels");
		}

		activity.startActivity(intent);
		activity.finish();
	}

	// Android usual event
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	// Android usual event
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the action bar's home button is handled; true is returned for every item.
    	switch(item.getItemId()){
    	//Treatment to back to previous activity
    	case android.R.id.home:
    	backActivity();
    	break;
    }
    return true;
    }
	
	/**
	 * Rebuilds the subsession rows under laySubs. Each row's views get ids derived from its
	 * 1-based position p: text p+1, delete button p+100, edit button p+200, row p+301. These
	 * ranges stay distinct for up to 99 rows. Rows marked removed are still drawn, greyed, so a
	 * row's index matches the id list the buttons use.
	 */
	private void createSubsessionList(Long sessionModelId) {

		listHasValue = false;

		// Get all session model subsessions for that particular session model
		// ID
        List<SessionModelSubsession> subsessionsList = tdTrainerProviderUtils.getSessionModelSubsessions(sessionModelId);

		subsPosition = 1;

        // laySubs becomes visible only once a row exists and is never hidden here.
        for (SessionModelSubsession subsessionElem : subsessionsList) {

			// Set the visibility of the subs lay to visible
			laySubs.setVisibility(View.VISIBLE);

			listHasValue = true;

			String subsessionName = subsessionElem.getName();

			// Check whether the subsession has been removed
			int subsessionRemoved = subsessionElem.getRemoving();

			// LAYOUTPARAMS row
			RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Create a Relative Layout
			layBackground = new RelativeLayout(activity);
			layBackground.setId(subsPosition + 301);

			// Places the row under the previous one (id p+300). For the first row no view has id
			// 301, so it sits at the top.
			layParams.addRule(RelativeLayout.BELOW, subsPosition + 300);

			if (subsessionRemoved == 1) { // If it's been removed
				layBackground.setBackgroundColor(getResources().getColor(R.color.grayBkgDark)); // Set a gray background
			} else {
				layBackground.setBackgroundResource(R.drawable.bkg_calendar); // Use the original bkg_calendar drawable
			}

			// Create the textview
			txtSubs = new TextView(activity);
			txtSubs.setId(subsPosition + 1);

			// LAYOUTPARAMS txt
			RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
			txtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			txtSubs.setPadding(10, 15, 0, 10);
			txtSubs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			txtSubs.setTextColor(getResources().getColor(R.color.white1));
			txtSubs.setTextSize(18);
			txtSubs.setText(subsessionName);

			// DELETE SUBSESSION BTN
			btnImgDeleteSubs = new ImageButton(activity);
			btnImgDeleteSubs.setId(subsPosition + 100);

			// Removed rows keep their place but lose both buttons, so a link is marked removed
			// only once. Only going back clears the mark.
			if (subsessionRemoved == 1) { // If it's been removed, make it
											// invisible
				btnImgDeleteSubs.setVisibility(View.INVISIBLE);
				btnImgDeleteSubs.setEnabled(false);
			}

			// LAYOUTPARAMS img
			RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			btnParams.addRule(RelativeLayout.BELOW, subsPosition);
			btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			btnImgDeleteSubs.setBackgroundResource(R.color.transparent);
			btnImgDeleteSubs.setImageResource(R.drawable.ic_cancel_white);

			// Listener for Delete button
			btnImgDeleteSubs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Get the list of _id as longs
					List<Long> subsessionsIdList = tdTrainerProviderUtils.getAllSessionModelSubsessionsIDs(
							sessionModelId, "_id");

					// Get the correct one
					SessionModelSubsession sessionModelSub = tdTrainerProviderUtils.getSessionModelSubsession(
							subsessionsIdList.get(v.getId() - 101));

					// Tell which one has to be removed
					sessionModelSub.setRemoving(1);

					// Put it in the database
					tdTrainerProviderUtils.updateSessionModelSubsession(sessionModelSub);

					// The whole block is cleared and rebuilt because every view id depends on row
					// position.
					laySubs.removeAllViews();
					layBackground.removeAllViews();

					// Now, recreate the list and reinsert the entire block
					createSubsessionList(sessionModelId);

				}
			});

			layBackground.addView(btnImgDeleteSubs, btnParams);

			// EDIT SUBSESSION BTN
			btnImgEditSubs = new ImageButton(activity);
			btnImgEditSubs.setId(subsPosition + 200);

			if (subsessionRemoved == 1) { // If it's been removed, make it
											// invisible
				btnImgEditSubs.setVisibility(View.INVISIBLE);
				btnImgEditSubs.setEnabled(false);
			}

			// LAYOUTPARAMS img
			RelativeLayout.LayoutParams btnEditParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			btnEditParams.addRule(RelativeLayout.BELOW, subsPosition);
			btnEditParams.addRule(RelativeLayout.LEFT_OF,
					btnImgDeleteSubs.getId());
			btnEditParams.addRule(RelativeLayout.CENTER_VERTICAL);

			btnImgEditSubs.setBackgroundResource(R.color.transparent);
			btnImgEditSubs.setImageResource(R.drawable.ic_edit_white);

			// Listener for Edit button
			btnImgEditSubs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Go to SubsessionModelActivity using an Intent
					Intent intent = new Intent(activity,
							SubsessionModelActivity.class);

					// Specify what to see
					intent.putExtra("DestinationActivity", "Edit");

					// Depending on which method we're running
					if (sessionModelId == SessionModel.NO_SESSION_MODEL) {
						intent.putExtra("SourceActivity", "SessionModelCreate");
					} else {
						intent.putExtra("SourceActivity", "SessionModelEdit");
						intent.putExtra("SessionId", sessionModelId);
					}
					
					// Get the list of _id as longs
					List<Long> subsessionsIdList = tdTrainerProviderUtils.getAllSessionModelSubsessionsIDs(
							sessionModelId, "_id");

					// Get the correct Id
					intent.putExtra("SubId",
							subsessionsIdList.get(v.getId() - 201));

					// Pass the SessionName
					if (etxtSessionName.getText().toString().isEmpty()) {
						intent.putExtra("SessionName", "");
					} else {
						intent.putExtra("SessionName", etxtSessionName
								.getText().toString());
					}

					// This screen finishes; the receiving screen has to restart it with SessionId
					// or SessionName to keep the edit state.
					activity.startActivity(intent);
					activity.finish();

				}
			});

			layBackground.addView(btnImgEditSubs, btnEditParams);

			txtParams.addRule(RelativeLayout.LEFT_OF, btnImgEditSubs.getId());

			layBackground.addView(txtSubs, txtParams);

			laySubs.addView(layBackground, layParams);
			
			subsPosition++;
		}

	}
	
	/**
	 * Inserts the new model first to get its id, then moves every parentless link onto it. Returns
	 * false without writing anything when the name is already used. Example: three kept links of
	 * 60, 120 and 30 give a count of 3, a duration of 210 and positions 1 to 3.
	 */
	private boolean saveCreateSessionModel() {

		// Check if the sessionModel name is already used, in case yes, abort save
		boolean isAlreadyUsed = tdTrainerProviderUtils.checkSessionModelNameForDuplicates(etxtSessionName
				.getText().toString());

		if (!isAlreadyUsed) {

			// Create the sessionModel
			SessionModel sessionModel = new SessionModel();
			sessionModel.setDataIns(SystemUtils
					.getCurrentTimeSecs());
			sessionModel.setName(etxtSessionName
					.getText().toString());

			// -1 forces the model to be synced.
			sessionModel.setSynctime(-1);
			
			// Save it to the database and get the uri
            Uri uri = tdTrainerProviderUtils.insertSessionModel(sessionModel);
			
			// Be sure to initialize...
			int subsessionsCount = 0;
			int durationTot = 0;
			// 0 means "no id yet", as in the edit save.
			long firstSubId = 0;
			long lastSubId = 0;
			int position = 0;

			// Get the newSessionModelId out of the uri
            long newSessionModelId = Long.parseLong(uri.getLastPathSegment());

			// Delete all the subsessions just removed ...
			// ALL the Subs
            List<SessionModelSubsession> subsessionsList = tdTrainerProviderUtils.getSessionModelSubsessions(
							SessionModel.NO_SESSION_MODEL);
			
            // Links marked removed are deleted here rather than kept; only the others count toward
            // totals and positions.
            for (SessionModelSubsession subsessionElem : subsessionsList) {
				
				if (subsessionElem.getRemoving() == 1) {
					tdTrainerProviderUtils.deleteSessionModelSubsession(
									subsessionElem.getId());
				} else {
					// Save the id of the first subessionModel
					if (firstSubId == 0) {
						firstSubId = subsessionElem.getId();
					}

					// Continue to assign throughout it's over: the last one
					// is the last
					lastSubId = subsessionElem.getId();

					subsessionsCount += 1;

					durationTot += subsessionElem.getDuration();
					
					// Set its position
					position++;
					
					subsessionElem.setPosition(position);
	
					subsessionElem.setSessionModelId(newSessionModelId);
					
					// Tell in the database that it hasn't been added
					subsessionElem.setAdding(0);
					
					tdTrainerProviderUtils.updateSessionModelSubsession(subsessionElem);
				}
				
			}

			// Save the number of subs in the sessionModel
            sessionModel.setId(newSessionModelId);
			// The model row already exists, so the totals are written with a second update under
			// the id taken from the insert URI.
			sessionModel.setSubsessionsCount(subsessionsCount);
			sessionModel.setDuration(durationTot);
			sessionModel.setFirstId(firstSubId);
			sessionModel.setLastId(lastSubId);

			// Use the updateSession to update the current session with the new values
			tdTrainerProviderUtils.updateSessionModel(sessionModel);

            return true;

		}

		return false;

	}

	// ---------------- CLASS listener -------------------//
	class SessionModelCreateActivityOnClickListener implements View.OnClickListener {
		Activity activity = null;
		FragmentManager fm;

		final int SHOW_HELP_NAME = 0;
		final int SHOW_HELP_SUB_LIST = 1;

		SessionModelCreateActivityOnClickListener(Activity activity,
				FragmentManager fm) {
			this.activity = activity;
			this.fm = fm;
		}

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.aAddSession_btnHelpSessionName)
				showHelpDialog(SHOW_HELP_NAME);
			else if (v.getId() == R.id.aAddSession_btnHelpSubList)
				showHelpDialog(SHOW_HELP_SUB_LIST);
		}

		private void showHelpDialog(int choice) {
			// The tag check keeps a second help dialog from opening while one is shown, for
			// example on a double tap.
			Fragment prev = fm.findFragmentByTag("helper_dialog");
			if (prev == null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack(null);

				// Create and show the dialog.
				HelperDialog myHelperDialog = new HelperDialog();

				switch (choice) {
				case SHOW_HELP_NAME:
	                    myHelperDialog.passData(activity, Constants.HELP_SESS_MODEL_NAME);
					break;
				case SHOW_HELP_SUB_LIST:
	                    myHelperDialog.passData(activity, Constants.HELP_SESS_MODEL_SUBSLIST);
					break;
				default:
					break;
				}
				myHelperDialog.show(ft, "helper_dialog");
			}
		}
	}
	// ---------------- END OF CLASS listener -------------------//
}
