package com.beltetra;

import android.widget.Toast;

final class Radio230804$18 implements Runnable {
    final Radio230804 radio;

    Radio230804$18(Radio230804 radio) {
        this.radio = radio;
    }

    /**
     * Removes dialog 3 before showing the message.
     */
    @Override final public void run() {
        this.radio.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                1).show();
    }
}
