/*
 * Ends a Radio230799 track-info lookup that has nothing to show. It holds only the screen, writes
 * none of its info fields and opens no info dialog.
 */
package com.beltetra;

import android.widget.Toast;

final class Radio230799_ShowTrackInfoErrorRunnable implements Runnable {
	final Radio230799 activity;

    Radio230799_ShowTrackInfoErrorRunnable(final Radio230799 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and tells the user track info is unavailable.
     */
    @Override
    public final void run() {
    	this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
