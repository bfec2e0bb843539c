// Runs one pick under Robolectric, doing the platform's and the device's part; README.md tells how.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;
import com.sellarel.contacts.ContactPicker;

import contactsprovider.ContactsProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerExample {
	@Test
	public void run() throws Exception {
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		// Creating the activity runs KonyMain.onCreate, which stores it as the static context that
		// getActivityContext returns.
		KonyMain activity = Robolectric.buildActivity(KonyMain.class).create().get();
		// The -Dcontacts property names the CSV file, and its first line holds the data column
		// names that the later lines fill.
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("contacts", "example/contacts.csv")));
		String[] columns = lines.get(0).split(",");
		for (String line : lines.subList(1, lines.size())) {
			// The -1 limit keeps trailing empty cells, so "2,x,," gives four cells, not two; empty
			// cells are skipped, which leaves that column null.
			String[] cells = line.split(",", -1);
			ContentValues values = new ContentValues();
			for (int i = 0; i < cells.length; i++) {
				if (!cells[i].isEmpty()) {
					values.put(columns[i], cells[i]);
				}
			}
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		ContactPicker picker = new ContactPicker();
		Function print = args -> System.out.println(args[0]);
		switch (System.getProperty("job", "contact")) {
			case "contact": picker.selectSingleContact(print); break;
			case "phone": picker.selectSinglePhoneNumber(print); break;
			case "email": picker.selectSingleEmail(print); break;
			default: throw new IllegalArgumentException("-Djob takes contact, phone or email");
		}

		String picked = System.getProperty("picked");
		// The intent the pick started is taken here and answered with receiveResult, which runs
		// the activity's onActivityResult; without -Dpicked the pick is cancelled, otherwise the
		// result carries the given URI.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (picked == null) {
			shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
			System.out.println("The pick was cancelled.");
		} else {
			shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
		}
	}
}
