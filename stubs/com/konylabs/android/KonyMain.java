// Stand-in for the script platform's running activity, which the platform supplies on a device.
package com.konylabs.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.konylabs.ffi.ActivityResultListener;

import java.util.HashMap;
import java.util.Map;

public class KonyMain extends Activity {
	private static KonyMain activityContext;
	private final Map<Integer, ActivityResultListener> listeners = new HashMap<>();

	public static KonyMain getActivityContext() {
		return activityContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
	}

	public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
		listeners.put(requestCode, listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultListener listener = listeners.get(requestCode);
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
