/*
 * Tour page filled from entry 2 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 2.
 */
public class TourTrainPowerFragment extends TourPageFragment {

	public TourTrainPowerFragment() {
		super(2);
	}
}
