/*
 * Tour page filled from entry 4 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 4.
 */
public class TourConconiFragment extends TourPageFragment {

	public TourConconiFragment() {
		super(4);
	}
}
