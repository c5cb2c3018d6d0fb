package ch.bribedex.sphmtb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.bribedex.sphmtb.R;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * One static page of the tour: its title and text, taken from R.array.tour_titles and
 * R.array.tour_texts at the page's position.
 */
public abstract class TourPageFragment extends SherlockFragment {

	private final int page;

	TourPageFragment(int page) {
		this.page = page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tour_page, container, false);
		((TextView) view.findViewById(R.id.fTour_title)).setText(getResources().getStringArray(R.array.tour_titles)[page]);
		((TextView) view.findViewById(R.id.fTour_text)).setText(getResources().getStringArray(R.array.tour_texts)[page]);
		return view;
	}
}
