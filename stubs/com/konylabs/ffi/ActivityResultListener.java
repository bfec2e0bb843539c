// Stand-in for the script platform's activity result listener type, supplied by it on a device.
package com.konylabs.ffi;

import android.content.Intent;

public interface ActivityResultListener {
	void onActivityResult(int requestCode, int resultCode, Intent resultIntent);
}
