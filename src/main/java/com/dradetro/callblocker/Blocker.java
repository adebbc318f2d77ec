/*
 * Resolves a phone number to one of the phone's contacts by querying the contacts provider's
 * phone-lookup URI for a single column and reading it from the first row that comes back.
 */
package com.dradetro.callblocker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class Blocker {
	/**
	 * Looks the number up in the phone's contacts. Returns the matching contact's id, or its
	 * display name when wantName is true; null where no contact matches.
	 */
	public static String getContactInfoByNumber(String number, Context context, boolean wantName) {
		// Encoding keeps characters such as + or # from breaking the URI path.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String column = wantName ? PhoneLookup.DISPLAY_NAME : PhoneLookup._ID;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
