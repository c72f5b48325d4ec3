package com.beltetra;

final class Radio230801$17
  implements Runnable
{
  final Radio230801 radio;
  final AudioItem item;

  Radio230801$17(Radio230801 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Same display as the null-info case in Radio230801$16, except that access$5400 runs before the
   * fields are filled.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio230801.access$5200(this.radio);
    Radio230801.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio230801.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
