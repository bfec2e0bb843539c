/*
 * Checks ContactPicker's three selections under Robolectric against the in-memory contacts
 * provider. setUp registers the provider, creates the KonyMain activity and inserts name, phone
 * and email rows for two contacts. Each test starts one selection with a callback that records its
 * argument, answers the started intent as the system picker would, and inspects the recorded
 * replies.
 */
package com.sellarel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.konylabs.android.KonyMain;

import contactsprovider.ContactsProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
	private final List<Object> replies = new ArrayList<>();
	private final ContactPicker picker = new ContactPicker();
	private KonyMain activity;

	@Before
	public void setUp() {
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		activity = Robolectric.buildActivity(KonyMain.class).create().get();
		// Each insert takes the next _id from the table's integer primary key, so these seven rows
		// become data/1 to data/7 in this order; contact 1 holds 555 twice, and contact 2 has only
		// an email.
		row(1, StructuredName.CONTENT_ITEM_TYPE, "Ann B Lee", "Ann", "Lee", "B"); // data/1
		row(1, Phone.CONTENT_ITEM_TYPE, "555"); // data/2
		row(1, Phone.CONTENT_ITEM_TYPE, "777");
		row(1, Phone.CONTENT_ITEM_TYPE, "555");
		row(1, Email.CONTENT_ITEM_TYPE, "ann@a.org");
		row(1, Email.CONTENT_ITEM_TYPE, "ann@b.org"); // data/6
		row(2, Email.CONTENT_ITEM_TYPE, "bo@a.org");
	}

	/**
	 * Values fill data1, data2, data3 and data5 in that order, which for a name row are the
	 * display, given, family and middle names; more than four values would run past the column
	 * array.
	 */
	private void row(int contactId, String mimetype, String... data) {
		String[] columns = {"data1", "data2", "data3", "data5"};
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("mimetype", mimetype);
		for (int i = 0; i < data.length; i++) {
			values.put(columns[i], data[i]);
		}
		activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/** Answers the intent that the picker started, as the contacts picker would. */
	private void answer(int resultCode, String picked) {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode,
				new Intent().setData(Uri.parse("content://com.android.contacts/" + picked)));
	}

	/**
	 * Passes only when exactly one reply arrived and it is a JSON object with one key per pair
	 * given and no others; getString compares arrays by their JSON text.
	 */
	private void assertReply(String... keysAndValues) throws Exception {
		assertEquals(1, replies.size());
		JSONObject reply = (JSONObject) replies.get(0);
		assertEquals(keysAndValues.length / 2, reply.length());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			assertEquals(keysAndValues[i + 1], reply.getString(keysAndValues[i]));
		}
	}

	@Test
	public void selectSingleContactSendsTheContactWithEachNumberOnce() throws Exception {
		picker.selectSingleContact(args -> replies.add(args[0]));
		answer(Activity.RESULT_OK, "contacts/1");
		// 555 appears once although two rows hold it, and both lists keep the rows' insertion
		// order.
		assertReply("displayName", "Ann B Lee", "phones", "[\"555\",\"777\"]", "phonesCount", "2",
				"emails", "[\"ann@a.org\",\"ann@b.org\"]", "emailsCount", "2",
				"firstName", "Ann", "lastName", "Lee", "middleName", "B");
	}

	@Test
	public void selectSinglePhoneNumberSendsThePhoneAndNames() throws Exception {
		picker.selectSinglePhoneNumber(args -> replies.add(args[0]));
		answer(Activity.RESULT_OK, "data/2");
		assertReply("phone", "555", "firstName", "Ann", "lastName", "Lee", "middleName", "B");
	}

	@Test
	public void selectSingleEmailSendsTheEmailAndNames() throws Exception {
		picker.selectSingleEmail(args -> replies.add(args[0]));
		answer(Activity.RESULT_OK, "data/6");
		assertReply("email", "ann@b.org", "firstName", "Ann", "lastName", "Lee", "middleName", "B");
	}

	@Test
	public void cancelledPickNeverCallsBack() {
		picker.selectSingleContact(args -> replies.add(args[0]));
		answer(Activity.RESULT_CANCELED, "contacts/1");
		assertTrue(replies.isEmpty());
	}

	@Test
	public void contactWithoutPhoneOrNameGivesCountZeroAndLeavesThemOut() throws Exception {
		picker.selectSingleContact(args -> replies.add(args[0]));
		answer(Activity.RESULT_OK, "contacts/2");
		// Contact 2 has no name or phone row, so the provider gives it a null display_name and a
		// has_phone_number of 0, and the three-key check shows that phones and the name keys are
		// absent.
		assertReply("phonesCount", "0", "emails", "[\"bo@a.org\"]", "emailsCount", "1");
	}

	@Test
	public void throwingCallbackDoesNotEscapeOnActivityResult() {
		picker.selectSingleEmail(args -> {
			throw new Exception("script error");
		});
		// No assertion follows: the test passes as long as delivering the result does not throw.
		answer(Activity.RESULT_OK, "data/6");
	}
}
