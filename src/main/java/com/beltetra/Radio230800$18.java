package com.beltetra;

import android.widget.Toast;

final class Radio230800$18
implements Runnable
{
    final private Radio230800 owner;

    Radio230800$18(Radio230800 paramRadio230800)
    {
        this.owner = paramRadio230800;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
