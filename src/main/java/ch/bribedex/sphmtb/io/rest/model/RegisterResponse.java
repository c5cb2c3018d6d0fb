/*
 * Adds the new account's profile to the reply envelope; null when the reply omits it.
 */
package ch.bribedex.sphmtb.io.rest.model;

/**
 * Reply to the registration call.
 */
public class RegisterResponse extends BaseResponse {

	private ProfileRest profile;

	public ProfileRest getProfile() {
		return profile;
	}
	public void setProfile(ProfileRest profile) {
		this.profile = profile;
	}
}
