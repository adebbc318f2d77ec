/*
 * Keeps the user's added numbers in one table of contacts.db. SQLiteOpenHelper creates the file
 * and calls onCreate on first open, and Add_Contact writes a Contact's name, number and image as
 * one row.
 */
package com.dradetro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's own database of the numbers that the user adds. */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "contacts.db";

	private static final String TABLE_CONTACTS = "contacts";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PH_NO = "phone_number";
	private static final String KEY_IMAGE = "image";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes id SQLite's row id, so each insert that has no id gets the
		// next one.
		db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
				+ KEY_NAME + " TEXT, " + KEY_PH_NO + " TEXT, " + KEY_IMAGE + " TEXT)");
	}

	/**
	 * Runs only when DATABASE_VERSION rises above the stored version, so never at 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Inserts the contact as a new row; the database gives it its id. */
	public void Add_Contact(Contact contact) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, contact.getName());
		values.put(KEY_PH_NO, contact.getPhoneNumber());
		values.put(KEY_IMAGE, contact.getImage());
		getWritableDatabase().insert(TABLE_CONTACTS, null, values);
	}
}
