/*
 * Shows two swipeable tabs, session models and subsession models, through a ViewPager fed by the
 * inner FragmentPagerAdapter and labelled by a TabPageIndicator. The caller's intent extra
 * "WhatFragToShow" picks the starting tab. Both the back key and the action-bar up arrow leave
 * through backActivity, which opens MainActivity rather than popping the back stack.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.fragment.ModelSessionFragment;
import ch.bribedex.sphmtb.fragment.ModelSubsessionFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;

/**
 * Java class for the all models Activity view (manages the Session and Subsession Models): coordinates the fragments and sets the correct view and information of pertinence for the work.
 */
public class AllModelsActivity extends SherlockFragmentActivity {

	/**
	 * Page indexes double as adapter positions and switch labels; FRAGMENTS_COUNT must match the
	 * number of cases in getItem and getPageTitle.
	 */
	private static final int FRAGMENT_SESSION_MODEL = 0;
	private static final int FRAGMENT_SUBSESSION_MODEL = 1;
	private static final int FRAGMENTS_COUNT = 2;
	
	/**
	 * Set to this instance in onCreate; backActivity uses it as the intent context.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_all_models);
		activity = this;
		
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

        // Tabs over the session and subsession model pages
        FragmentPagerAdapter adapter = new AllModelsActivityAdapter(getSupportFragmentManager());
        final ViewPager pager = (ViewPager)findViewById(R.id.aAllModels_pager);
        pager.setAdapter(adapter);
        // The indicator is bound after the pager has its adapter, because it reads the page count
        // and titles from it.
        final TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.aAllModels_indicator);
        indicator.setViewPager(pager);

        // Select the page requested by the caller, session models by default
        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.isEmpty() || !extras.containsKey("WhatFragToShow")) {
            indicator.setCurrentItem(FRAGMENT_SESSION_MODEL);
        }
        else {
            // Only the exact value "SubsessionModels" opens the second tab; any other string falls
            // back to session models.
            if (extras.getString("WhatFragToShow").equals("SubsessionModels")) {
                indicator.setCurrentItem(FRAGMENT_SUBSESSION_MODEL);
            }
            else {
                indicator.setCurrentItem(FRAGMENT_SESSION_MODEL);
            }
        }
	}

	@Override
	public void onBackPressed() {
		backActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			backActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Starts a new MainActivity and finishes this one, so back and up both land there whatever
	 * activity was below.
	 */
	public void backActivity(){
		Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
		activity.finish(); 
	}

	/**
	 * Adapter for the AllModelsActivity. Gives and sets the title and the fragment of each page in the View Pager
	 * 
	 */
	class AllModelsActivityAdapter extends FragmentPagerAdapter {
		public AllModelsActivityAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A position outside both cases leaves f null; the pager asks only for positions below
			// getCount.
			SherlockFragment f = null;
			switch(position) {
			case FRAGMENT_SESSION_MODEL:
				f = new ModelSessionFragment();
				break;
			case FRAGMENT_SUBSESSION_MODEL:
				f = new ModelSubsessionFragment();
				break;
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch(position) {
			case FRAGMENT_SESSION_MODEL:
				// Titles are upper-cased with the device's configured locale, so that locale's
				// case rules apply.
				title = getString(R.string.title_activity_model_session_fragment).toUpperCase(getResources().getConfiguration().locale);
				break;
			case FRAGMENT_SUBSESSION_MODEL:
				title = getString(R.string.title_activity_model_subsession_fragment).toUpperCase(getResources().getConfiguration().locale);
				break;
			}
			return title;
		}

		@Override
		public int getCount() {
			return FRAGMENTS_COUNT;
		}
	}
}
