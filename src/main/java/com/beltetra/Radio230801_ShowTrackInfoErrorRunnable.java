/*
 * A Runnable that, when run, removes dialog 3 of its Radio230801 and shows a long toast saying the
 * track info could not be got; it changes no track-info fields.
 */
package com.beltetra;

import android.widget.Toast;

final class Radio230801_ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Radio230801 radio;

  Radio230801_ShowTrackInfoErrorRunnable(Radio230801 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
