package ch.bribedex.sphmtb.io.rest.model;

/**
 * Reply to the login call; the profile is set when data_count is above 0.
 */
public class LoginResponse extends BaseResponse {

	private ProfileRest profile;

	public ProfileRest getProfile() {
		return profile;
	}
	public void setProfile(ProfileRest profile) {
		this.profile = profile;
	}
}
