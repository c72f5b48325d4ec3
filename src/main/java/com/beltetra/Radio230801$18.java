package com.beltetra;

import android.widget.Toast;

final class Radio230801$18
  implements Runnable
{
  final Radio230801 radio;

  Radio230801$18(Radio230801 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is closed first. Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
