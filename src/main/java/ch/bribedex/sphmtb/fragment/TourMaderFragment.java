/*
 * Tour page filled from entry 5 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 5.
 */
public class TourMaderFragment extends TourPageFragment {

	public TourMaderFragment() {
		super(5);
	}
}
