/*
 * Handles a finished track-info lookup for one item on its Radio230801. It clears the task
 * reference and copies the item's title and description into the radio's track-info fields, along
 * with any artist, album and year. It then resets the scroll position, marks the info as showing
 * and opens dialog 2.
 */
package com.beltetra;

final class Radio230801_TrackInfoListener
  implements InfoCallback
{
  final Radio230801 radio;
  final AudioItem item;

  Radio230801_TrackInfoListener(Radio230801 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      // The tag values are copied as they are, so a null field inside a non-null info stays null
      // here.
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      // A null info still opens dialog 2, with artist, album and year set to empty strings rather
      // than null.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Always cleared here.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    // Set before showDialog(2).
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoItem = null;
    this.radio.showDialog(2);
  }
}
