/*
 * Lets script code pick one contact, phone number or email from the device's contacts and receive
 * the result as a JSON object through a callback. A select method stores the callback and the
 * current activity, launches a pick intent and registers this object as the result listener for
 * that request code. When the pick returns, onActivityResult routes to a capture method by request
 * code. That method fills the JSON object from the contacts provider and then hands it to the
 * callback. All steps share the instance fields, so a second select call overwrites the callback
 * and context of the first.
 */
package com.sellarel.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.konylabs.android.KonyMain;
import com.konylabs.ffi.ActivityResultListener;
import com.konylabs.vm.Function;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPicker implements ActivityResultListener {
	/**
	 * Script function that receives the finished JSON object as its only argument; replaced by
	 * every select call.
	 */
	private Function callback;
	// Constant used when calling intent
	private final int REQUEST_GET_COMPLETE_CONTACT_INFO = 1;
	private final int REQUEST_GET_PHONE = 2;
	private final int REQUEST_GET_EMAIL = 3;

	// Instance variables
	private KonyMain context;
	/**
	 * Rebuilt at the start of each onActivityResult, so keys from an earlier pick never leak into
	 * the next one.
	 */
	private JSONObject jsonObjectToSendBack;
	/**
	 * Set from the picked row before any follow-up query; the phone, email and name queries filter
	 * on it.
	 */
	private String contactID;

	// For getting conatacts
	public void selectSingleContact(Function callback) {
		// The activity is fetched on every call rather than once, so the intent always starts from
		// the activity current at that moment.
		this.callback = callback;
		this.context = KonyMain.getActivityContext();
		this.callIntentService(REQUEST_GET_COMPLETE_CONTACT_INFO);
	}

	// For getting phone numbers
	public void selectSinglePhoneNumber(Function callback) {
		this.callback = callback;
		this.context = KonyMain.getActivityContext();
		this.callIntentService(REQUEST_GET_PHONE);
	}

	// For getting emails
	public void selectSingleEmail(Function callback) {
		this.callback = callback;
		this.context = KonyMain.getActivityContext();
		this.callIntentService(REQUEST_GET_EMAIL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

		Log.d("DEBUG", "onActivityResult Started");
		jsonObjectToSendBack = new JSONObject();

		// A cancelled pick produces no callback at all; the script is never told.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_GET_COMPLETE_CONTACT_INFO) {
				this.getCompleteContactData(resultIntent);
			} else if (requestCode == REQUEST_GET_PHONE) {
				this.getContactPhoneNumber(resultIntent);
			} else if (requestCode == REQUEST_GET_EMAIL) {
				this.getContactEmail(resultIntent);
			}

			// Runs for any successful result code, so an unmatched request code still delivers an
			// empty object.
			this.attemptCallback();
		}
	}

	private void callIntentService(int requestCode) {

		Intent intentToCall = null;

		// Each request code picks its own URI and MIME type; the same code is later used to route
		// the result back.
		if (requestCode == REQUEST_GET_PHONE) {
			// Pick a phone number
			intentToCall = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
			intentToCall.setType(Phone.CONTENT_TYPE);
		} else if (requestCode == REQUEST_GET_EMAIL) {
			// Pick an email
			intentToCall = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
			intentToCall.setType(Email.CONTENT_TYPE);
		} else if (requestCode == REQUEST_GET_COMPLETE_CONTACT_INFO) {
			// Pick a Contact
			intentToCall = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
			intentToCall.setType(Contacts.CONTENT_TYPE);
		}
		context.startActivityForResult(intentToCall, requestCode);
		// The listener is keyed by request code, so onActivityResult receives only the codes
		// registered here.
		context.registerActivityResultListener(requestCode, this);
	}

	private void getContactPhoneNumber(Intent resultIntent) {
		Uri contactUri = resultIntent.getData();
		// The returned URI points at the single picked data row; a null projection returns all of
		// its columns.
		Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
		cursor.moveToFirst();
		int column = cursor.getColumnIndex(Phone.DATA1);
		String number = cursor.getString(column);

		column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		// Stored before captureStructuredNames runs, because that query reads contactID to find
		// the name row.
		contactID = cursor.getString(column);
		cursor.close();

		addToJsonObject("phone", number);
		this.captureStructuredNames();
	}

	private void getContactEmail(Intent resultIntent) {
		Uri contactUri = resultIntent.getData();
		Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
		cursor.moveToFirst();
		int column = cursor.getColumnIndex(Email.DATA1);
		String email = cursor.getString(column);

		column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
		contactID = cursor.getString(column);
		cursor.close();

		addToJsonObject("email", email);
		this.captureStructuredNames();
	}

	private String getContactID() {
		return contactID;
	}

	/**
	 * Handles a whole-contact pick: display name and id first, then phones, emails and structured
	 * names, all keyed by the stored contactID.
	 */
	private void getCompleteContactData(Intent resultIntent) {
		Uri contactsUri = resultIntent.getData();
		Cursor namesCursor = context.getContentResolver().query(contactsUri, null,
																null, null, null);
		// Set the Essential information
		if (namesCursor.moveToFirst()) {
			this.setDisplayNameAndContactId(namesCursor);
			// Without phones, only phonesCount "0" is written and the phones key is absent.
			if (this.hasPhoneNumbers(namesCursor)) {this.capturePhoneNumbers();
			} else {this.addToJsonObject("phonesCount", "0");}

			this.captureEmailAddresses();
			this.captureStructuredNames();
		}
		namesCursor.close();
	}

	private void setDisplayNameAndContactId(Cursor namesCursor) {
		String displayName = this.getPropertyFromCursor(namesCursor, Contacts.DISPLAY_NAME);
		contactID = this.getPropertyFromCursor(namesCursor, Contacts._ID);
		this.addToJsonObject("displayName", displayName);
		Log.d("DEBUG", "Display Name Set Successfully");
	}

	/**
	 * Exceptions thrown by the script function are logged and swallowed, so a failing callback
	 * never escapes onActivityResult.
	 */
	private void attemptCallback() {
		try {
			callback.execute(new Object[]{jsonObjectToSendBack});
		} catch (Exception e) {
			Log.d("DEBUG", "Callback Failure : " + e.getMessage());
		}
	}

	private void capturePhoneNumbers() {
		ArrayList<String> phonesList = new ArrayList<String>();
		Cursor cursorToGetPhoneNumbers;
		cursorToGetPhoneNumbers = context.getContentResolver().query(
				Phone.CONTENT_URI, null,
				Phone.CONTACT_ID + "=" + contactID, null, null);

		// Duplicates are dropped by exact string match: "555-1234", "555-1234", "5551234" yields
		// two entries.
		while (cursorToGetPhoneNumbers.moveToNext()) {
			String phone = this.getPropertyFromCursor(cursorToGetPhoneNumbers, Phone.DATA1);
			if (!phonesList.contains(phone)) {phonesList.add(phone);}
		}

		JSONArray phonesArray = new JSONArray(phonesList);
		// Stored as the array's text, e.g. ["a","b"], not as a nested JSON array, and the count as
		// a string such as "2".
		this.addToJsonObject("phones", phonesArray.toString());
		this.addToJsonObject("phonesCount", Integer.toString(phonesList.size()));
		cursorToGetPhoneNumbers.close();

		Log.d("DEBUG", "Phone numbers successfully captured");
	}

	private void captureStructuredNames() {
		String firstName = null;
		String middleName = null;
		String lastName = null;
		// The MIME type is bound as a parameter, so only the structured-name rows of this contact
		// match.
		String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = " + this.getContactID();
		String[] whereNameParams = new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
		Cursor nameCur;
		// Sorted by given name, and only the first row is read when a contact has several name
		// rows.
		nameCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		if (nameCur.moveToFirst()) {
			firstName = this.getPropertyFromCursor(nameCur, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
			lastName = this.getPropertyFromCursor(nameCur, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
			middleName = this.getPropertyFromCursor(nameCur,ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
		}

		nameCur.close();
		// A null value removes the key from the JSON object, so missing name parts are absent
		// rather than null.
		this.addToJsonObject("firstName",firstName);
		this.addToJsonObject("lastName",lastName);
		this.addToJsonObject("middleName", middleName);
		Log.d("DEBUG", "Structured Names Capture Successful");
	}

	private void captureEmailAddresses() {
		ArrayList<String> emailsList = new ArrayList<String>();
		Cursor cursorToGetEmails;
		cursorToGetEmails = context.getContentResolver().query(Email.CONTENT_URI, null,
															   Email.CONTACT_ID + " = " + getContactID(), null, null);
		while (cursorToGetEmails.moveToNext()) {
			String mail = this.getPropertyFromCursor(cursorToGetEmails,Email.DATA1);
			if (!emailsList.contains(mail)) {emailsList.add(mail);}
		}

		cursorToGetEmails.close();
		JSONArray emailsArray = new JSONArray(emailsList);

		this.addToJsonObject("emails", emailsArray.toString());
		this.addToJsonObject("emailsCount",Integer.toString(emailsList.size()));
		Log.d("DEBUG", "Email addresses captured successfully");
	}

	private boolean hasPhoneNumbers(Cursor namesCursor) {
		// The provider reports this flag as "1" when the contact has at least one phone number.
		return this.getPropertyFromCursor(namesCursor,ContactsContract.Contacts.HAS_PHONE_NUMBER).equalsIgnoreCase("1");
	}

	private String getPropertyFromCursor(Cursor cursor, String property) {
		// Takes a column name instead of an index so callers can name columns by their provider
		// constants.
		return cursor.getString(cursor.getColumnIndex(property));
	}

	private void addToJsonObject(String key, String value) {
		try {
			jsonObjectToSendBack.put(key, value);
		} catch (JSONException e) {
			// When put rejects the value, the key is stored again with an empty string.
			this.addToJsonObject(key, "");
		}
	}
}
