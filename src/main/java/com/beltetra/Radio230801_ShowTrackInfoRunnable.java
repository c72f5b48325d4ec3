/*
 * A Runnable holding one radio and one audio item. Running it fills the radio's track-info fields
 * from the item alone, with no tags and no stream status, and opens dialog 2.
 */
package com.beltetra;

final class Radio230801_ShowTrackInfoRunnable
  implements Runnable
{
  final Radio230801 radio;
  final AudioItem item;

  Radio230801_ShowTrackInfoRunnable(Radio230801 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Same display as the null-info case in Radio230801_TrackInfoListener, except that trackInfoItem is cleared before the
   * fields are filled.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Both references are cleared before showDialog(2), just as the track-info listener clears
    // them when its result arrives.
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
