/*
 * Reads platform input devices for native code. getInputSources ORs together the source bitmasks
 * of every connected device. getMotionRanges reports each axis of one device through onAxisInfo.
 */
package com.brararia.sige;

import android.view.InputDevice;

import java.util.List;

public class InputDeviceHelper {
	private static final String TAG = "InputDeviceHelper";

	private static native void onAxisInfo(int aAxis, float aMinValue, float aMaxValue, float aTolerance);

	static int getInputSources() {
		int sources = 0;
		for (int deviceId : InputDevice.getDeviceIds()) {
			InputDevice inputDevice = InputDevice.getDevice(deviceId);
			if (inputDevice != null) {
				int deviceSources = inputDevice.getSources();
				// Only positive source masks are merged into the result.
				if (deviceSources > 0) {
					sources = (sources | deviceSources);
				}
			}
		}
		return  sources;
	}

	static void getMotionRanges(InputDevice aInputDevice) {
		if (aInputDevice != null) {
			List<InputDevice.MotionRange> motionRanges = aInputDevice.getMotionRanges();
			for(int i = 0; i < motionRanges.size(); i++) {
				InputDevice.MotionRange range = motionRanges.get(i);
				// The dead zone is flat plus fuzz, with a floor of 0.1. For example, flat 0.02 and
				// fuzz 0.01 give 0.03, which is raised to 0.1.
				float tolerance = range.getFlat() + range.getFuzz();
				if (tolerance < 0.1f) {
					tolerance = 0.1f;
				}
				onAxisInfo(range.getAxis(), range.getMin(), range.getMax(), tolerance);
			}
		}
	}
}
