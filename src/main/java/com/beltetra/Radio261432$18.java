package com.beltetra;

import android.widget.Toast;

// Referenced classes of package com.beltetra:
//            Radio261432

final class Radio261432$18 implements Runnable {

    final Radio261432 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio261432$18(Radio261432 radio) {
        this$0 = radio;
    }
}
