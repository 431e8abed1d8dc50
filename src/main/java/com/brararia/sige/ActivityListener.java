/*
 * Calls follow the order of registration, and the first onBackPressed that returns true ends the
 * Back dispatch.
 */
package com.brararia.sige;

/**
 * Hears the lifecycle of the CommonActivity it is added to; onBackPressed answers true when it
 * consumes Back.
 */
public interface ActivityListener {
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
	boolean onBackPressed();
}
