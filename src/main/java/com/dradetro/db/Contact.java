/*
 * Plain holder for a saved number's id, name, number and image text, plus three public fields for
 * a call-log row.
 */
package com.dradetro.db;

/** One number that the user adds to the app's contacts, or one row of the recent calls list. */
public class Contact {
	/**
	 * Stays 0 unless setID is called; saving through Add_Contact does not read it.
	 */
	private int id;
	private String name;
	private String phoneNumber;
	private String image;

	// Filled from the call log for the recent calls list; not stored.
	public String callDir;
	public String callDur;
	public String callTime;

	public Contact() {
	}

	/**
	 * Leaves id at 0 and the call fields null.
	 */
	public Contact(String name, String phoneNumber, String image) {
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.image = image;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getImage() {
		return image;
	}
}
