/*
 * Holds the four values sent to create an account, kept exactly as set; this class does no
 * checking or encoding, and unset fields stay null. It is separate from the profile types and has
 * no id field.
 */
package ch.bribedex.sphmtb.io.rest.model;

/**
 * Registration body.
 */
public class Register {

	private String email;
	private String password;
	private String firstName;
	private String lastName;

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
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
}
