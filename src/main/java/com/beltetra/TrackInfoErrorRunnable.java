package com.beltetra;

import android.widget.Toast;

/**
 * Must run on radio's UI thread, since it removes a dialog and shows a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Radio230806 radio;

	TrackInfoErrorRunnable(Radio230806 radio) {
		this.radio = radio;
	}

	// Remove the dialog, then show an error message
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
