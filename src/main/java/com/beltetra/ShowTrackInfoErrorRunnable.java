/*
 * Closes dialog 3 on the owning screen and shows a long toast saying the track info could not be
 * fetched.
 */
package com.beltetra;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Radio230802 owner;
    ShowTrackInfoErrorRunnable(Radio230802 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
