/*
 * Shows a swipeable tour of nine fragment pages in a ViewPager, one page per constant from 0 to 8.
 * The adapter maps each page position to a new fragment instance, and getCount keeps the pager
 * within that range. Back, the action-bar up arrow and any menu item all start a new
 * SplashActivity and finish this one, since the splash finished itself when it opened the tour.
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
import ch.bribedex.sphmtb.fragment.TourConconiFragment;
import ch.bribedex.sphmtb.fragment.TourIntroductionFragment;
import ch.bribedex.sphmtb.fragment.TourMaderFragment;
import ch.bribedex.sphmtb.fragment.TourRealTimeShareFragment;
import ch.bribedex.sphmtb.fragment.TourSharePathFragment;
import ch.bribedex.sphmtb.fragment.TourSyncFragment;
import ch.bribedex.sphmtb.fragment.TourTrackActivityFragment;
import ch.bribedex.sphmtb.fragment.TourTrainPowerFragment;
import ch.bribedex.sphmtb.fragment.TourTrainingTableFragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class TourActivity extends SherlockFragmentActivity {

    /**
     * Page positions in swipe order; getItem switches on these values.
     */
    private static final int FRAGMENT_TOUR_APPLICATION_INTRO =	0;
    private static final int FRAGMENT_TOUR_TRACK_YOUR_ACTIVITY =1;
    private static final int FRAGMENT_TOUR_TRAIN_POWER =        2;
    private static final int FRAGMENT_TOUR_REAL_TIME_TRAINER =  3;
    private static final int FRAGMENT_TOUR_CONCONI =            4;
    private static final int FRAGMENT_TOUR_MADER =              5;
    private static final int FRAGMENT_TOUR_TRAINING_TABLE =     6;
    private static final int FRAGMENT_TOUR_SYNC =               7;
    private static final int FRAGMENT_TOUR_SHARE_SESSION_AND_PATH = 8;
    /**
     * Must equal the number of cases in getItem; a larger value would reach the default branch and
     * return null for a page.
     */
    private static final int FRAGMENTS_COUNT =	9;
    private Activity activity;

    @Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_tour);
        activity = this;
        // Shows the up arrow; its click reaches onOptionsItemSelected like any other item.
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		//init adapter and set
		FragmentPagerAdapter adapter = new TestActivityAdapter( getSupportFragmentManager() );
		
		ViewPager pager = (ViewPager) findViewById( R.id.activity_tour_pager );
        pager.setAdapter( adapter );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	     //Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.tour, menu);
	     return true;
	}
	
	/**
	 * Every item, including home, restarts the splash. The method returns false even though it has
	 * handled the selection.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
        //any item goes back to the splash screen
        Intent intent = new Intent( activity, SplashActivity.class );
        activity.startActivity( intent );
        activity.finish();
        return false;
	}

    //onBackPressed implementation: go back to the splash screen
    @Override
    public void onBackPressed() {
        // Overrides the default back behavior: the splash finished earlier, so a new instance is
        // started instead.
        Intent intent = new Intent( activity, SplashActivity.class );
        activity.startActivity( intent );
        activity.finish();
    }
	
	/**
	 * FragmentPagerAdapter keeps the fragments it creates in the fragment manager and calls
	 * getItem only for positions that have no fragment yet.
	 */
	class TestActivityAdapter extends FragmentPagerAdapter {

		public TestActivityAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Creates a new fragment for positions 0 to 8; any other position yields null.
		 */
		@Override
		public Fragment getItem(int position) {
			SherlockFragment myFrag;
			switch ( position ) {
				case FRAGMENT_TOUR_APPLICATION_INTRO:
					myFrag = new TourIntroductionFragment();
					break;
				case FRAGMENT_TOUR_TRACK_YOUR_ACTIVITY:
					myFrag = new TourTrackActivityFragment();
					break;
				case FRAGMENT_TOUR_TRAIN_POWER:
                    myFrag = new TourTrainPowerFragment();
					break;
				case FRAGMENT_TOUR_REAL_TIME_TRAINER:
					myFrag = new TourRealTimeShareFragment();
					break;
				case FRAGMENT_TOUR_CONCONI:
					myFrag = new TourConconiFragment();
					break;
				case FRAGMENT_TOUR_MADER:
					myFrag = new TourMaderFragment();
					break;
				case FRAGMENT_TOUR_TRAINING_TABLE:
					myFrag = new TourTrainingTableFragment();
					break;
				case FRAGMENT_TOUR_SYNC:
					myFrag = new TourSyncFragment();
					break;
                case FRAGMENT_TOUR_SHARE_SESSION_AND_PATH:
                    myFrag = new TourSharePathFragment();
                    break;
				default:
					myFrag = null;
					break;
			}
			return myFrag;
		}

		@Override
		public int getCount() {
			return FRAGMENTS_COUNT;
		}

	}
	
}
