/*
 * Tour page filled from entry 6 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 6.
 */
public class TourTrainingTableFragment extends TourPageFragment {

	public TourTrainingTableFragment() {
		super(6);
	}
}
