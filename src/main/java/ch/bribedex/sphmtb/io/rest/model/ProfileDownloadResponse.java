/*
 * Adds the stored profile to the reply envelope; null when the reply omits it.
 */
package ch.bribedex.sphmtb.io.rest.model;

/**
 * Reply carrying the stored profile.
 */
public class ProfileDownloadResponse extends BaseResponse {

	private ProfileRest profile;

	public ProfileRest getProfile() {
		return profile;
	}
	public void setProfile(ProfileRest profile) {
		this.profile = profile;
	}
}
