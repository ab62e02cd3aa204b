/*
 * Stand-in for the phone's contacts provider, which Robolectric does not have. Registered for
 * ContactsContract.AUTHORITY, it keeps the rows inserted into it (contacts with their display
 * name, phone numbers and email addresses, each a row under its own URI) and answers the app's
 * three queries: all contacts, and a contact's phones or emails by "contact_id=N".
 */
package com.mimerel.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneContactsProvider extends ContentProvider {
	private final Map<Uri, List<ContentValues>> tables = new HashMap<Uri, List<ContentValues>>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = rows(uri);
		ContentValues row = new ContentValues(values);
		row.put(ContactsContract.Contacts._ID, rows.size() + 1);
		rows.add(row);
		return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selectionArgs and sort order are ignored: every cursor has these four
		// columns in insertion order, whereas the platform's contacts provider returns the
		// requested columns in the requested order.
		String[] columns = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1 };
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : rows(uri)) {
			if (selection != null && !selection.equals(ContactsContract.Data.CONTACT_ID + "=" + row.getAsString(ContactsContract.Data.CONTACT_ID))) {
				continue;
			}
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private List<ContentValues> rows(Uri uri) {
		List<ContentValues> rows = tables.get(uri);
		if (rows == null) {
			rows = new ArrayList<ContentValues>();
			tables.put(uri, rows);
		}
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always reports zero rows and changes nothing, unlike the platform provider, which
		// updates or deletes the matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
