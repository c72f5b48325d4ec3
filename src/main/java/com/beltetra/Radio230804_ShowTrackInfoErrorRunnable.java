/*
 * A Runnable that ends a failed track-info request on its Radio230804 by showing a long toast that
 * the track info could not be got.
 */
package com.beltetra;

import android.widget.Toast;

final class Radio230804_ShowTrackInfoErrorRunnable implements Runnable {
    final Radio230804 radio;

    Radio230804_ShowTrackInfoErrorRunnable(Radio230804 radio) {
        this.radio = radio;
    }

    /**
     * Removes dialog 3 before showing the message.
     */
    @Override final public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
