/*
 * Holds the profile fields the client sends when storing its profile. Compared with the full
 * server profile, it leaves out the user id, the avatar and the account level and expiry, and it
 * adds a home flag and home coordinates. All values are plain properties with no checks, and
 * numbers left unset read as 0.
 */
package ch.bribedex.sphmtb.io.rest.model;

/**
 * Profile upload body.
 */
public class ProfileReduced {

	/**
	 * Username and email are sent as given; no format check happens here.
	 */
	private String username;
	private String email;
	private String firstName;
	private String lastName;
	/**
	 * A plain string; the full profile's comment gives YYYY-MM-DD or an empty string, and this
	 * class neither parses nor checks it.
	 */
	private String birthDate;
	private float weight;
	private int height;
	private int gender;
	private int measuringSystem;
	private int country;
	/**
	 * The five settings are ints whose meaning this class does not define; they match the settings
	 * fields of the full profile one for one.
	 */
	private int settingsTts;
	private int settingsTtsData;
	private int settingsTachimeter;
	private int settingsAutoStop;
	private int settingsAutoSync;
	private int homeFlag;
	/**
	 * Home coordinates are floats with about 7 significant digits: near 46 degrees the step
	 * between neighbouring values is about 0.0000038 degrees, roughly 0.4 m.
	 */
	private float homeLatitude;
	private float homeLongitude;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getBirthDate() {
		return birthDate;
	}
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public int getMeasuringSystem() {
		return measuringSystem;
	}
	public void setMeasuringSystem(int measuringSystem) {
		this.measuringSystem = measuringSystem;
	}
	public int getCountry() {
		return country;
	}
	public void setCountry(int country) {
		this.country = country;
	}
	public int getSettingsTts() {
		return settingsTts;
	}
	public void setSettingsTts(int settingsTts) {
		this.settingsTts = settingsTts;
	}
	public int getSettingsTtsData() {
		return settingsTtsData;
	}
	public void setSettingsTtsData(int settingsTtsData) {
		this.settingsTtsData = settingsTtsData;
	}
	public int getSettingsTachimeter() {
		return settingsTachimeter;
	}
	public void setSettingsTachimeter(int settingsTachimeter) {
		this.settingsTachimeter = settingsTachimeter;
	}
	public int getSettingsAutoStop() {
		return settingsAutoStop;
	}
	public void setSettingsAutoStop(int settingsAutoStop) {
		this.settingsAutoStop = settingsAutoStop;
	}
	public int getSettingsAutoSync() {
		return settingsAutoSync;
	}
	public void setSettingsAutoSync(int settingsAutoSync) {
		this.settingsAutoSync = settingsAutoSync;
	}
	public int getHomeFlag() {
		return homeFlag;
	}
	public void setHomeFlag(int homeFlag) {
		this.homeFlag = homeFlag;
	}
	public float getHomeLatitude() {
		return homeLatitude;
	}
	public void setHomeLatitude(float homeLatitude) {
		this.homeLatitude = homeLatitude;
	}
	public float getHomeLongitude() {
		return homeLongitude;
	}
	public void setHomeLongitude(float homeLongitude) {
		this.homeLongitude = homeLongitude;
	}
}
