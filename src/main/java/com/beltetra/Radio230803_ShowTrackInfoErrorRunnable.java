/*
 * A Runnable that removes dialog 3 of its Radio230803 and shows the unable-to-get-track-info
 * message; it changes no track-info fields.
 */
package com.beltetra;

import android.widget.Toast;

final class Radio230803_ShowTrackInfoErrorRunnable implements Runnable {
	private final Radio230803 radio;

	Radio230803_ShowTrackInfoErrorRunnable(Radio230803 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// No track-info dialog opens here; a long toast is shown instead.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
