/*
 * Tour page filled from entry 0 of the tour string arrays.
 */
package ch.bribedex.sphmtb.fragment;

/**
 * Tour page 0.
 */
public class TourIntroductionFragment extends TourPageFragment {

	public TourIntroductionFragment() {
		super(0);
	}
}
