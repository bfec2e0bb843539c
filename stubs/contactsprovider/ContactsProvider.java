// Stand-in for the device's contacts provider: keeps data rows in an in-memory SQLite database and
// answers the contacts and data URIs that ContactPicker queries.
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data5 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		List<String> args = new ArrayList<>();
		String source = "SELECT * FROM data";
		if (segments.get(0).equals("contacts")) {
			// One row per contact: its name row's data1 as display_name, and whether it has a phone row.
			source = "SELECT contact_id AS _id, MAX(CASE WHEN mimetype = ? THEN data1 END) AS display_name,"
					+ " MAX(mimetype = ?) AS has_phone_number FROM data GROUP BY contact_id";
			args.addAll(Arrays.asList(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE));
		} else if (segments.size() > 1 && !TextUtils.isDigitsOnly(segments.get(1))) {
			source += " WHERE mimetype = ?";
			args.add(segments.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
		}
		StringBuilder sql = new StringBuilder("SELECT ")
				.append(projection == null ? "*" : TextUtils.join(", ", projection))
				.append(" FROM (").append(source).append(") WHERE 1");
		if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
			sql.append(" AND _id = ?");
			args.add(uri.getLastPathSegment());
		}
		if (selection != null) {
			sql.append(" AND (").append(selection).append(")");
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		if (sortOrder != null) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		return db.rawQuery(sql.toString(), args.toArray(new String[0]));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any URI inserts straight into the single data table with the caller's contact_id, unlike
		// the platform provider, which takes data rows under a raw contact and builds contacts
		// from them.
		return ContentUris.withAppendedId(uri, db.insert("data", null, values));
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the platform provider, which returns the MIME type.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
