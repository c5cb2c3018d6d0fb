/*
 * Tour page filled from entry 1 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 1.
 */
public class TourTrackActivityFragment extends TourPageFragment {

	public TourTrackActivityFragment() {
		super(1);
	}
}
