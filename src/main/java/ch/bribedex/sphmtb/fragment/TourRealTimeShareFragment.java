/*
 * Tour page filled from entry 3 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 3.
 */
public class TourRealTimeShareFragment extends TourPageFragment {

	public TourRealTimeShareFragment() {
		super(3);
	}
}
