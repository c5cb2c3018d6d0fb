/*
 * Tour page filled from entry 7 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 7.
 */
public class TourSyncFragment extends TourPageFragment {

	public TourSyncFragment() {
		super(7);
	}
}
