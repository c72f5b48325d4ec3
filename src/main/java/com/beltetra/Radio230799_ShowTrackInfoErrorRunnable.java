package com.beltetra;

import android.widget.Toast;

final class Radio230799$18 implements Runnable {
	final Radio230799 this$0;

    Radio230799$18(final Radio230799 this$0) {
        this.this$0 = this$0;
    }

    /**
     * Closes dialog 3 and tells the user track info is unavailable.
     */
    @Override
    public final void run() {
    	this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
