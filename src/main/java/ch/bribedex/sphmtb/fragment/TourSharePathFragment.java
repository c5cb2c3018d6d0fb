/*
 * Tour page filled from entry 8 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 8.
 */
public class TourSharePathFragment extends TourPageFragment {

	public TourSharePathFragment() {
		super(8);
	}
}
