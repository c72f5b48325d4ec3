package com.beltetra;

/**
 * Listener tied to one radio and one audio item.
 */
final class Radio230801$15
  implements StreamInfoTask.ResultListener
{
  final Radio230801 radio;
  final AudioItem item;

  Radio230801$15(Radio230801 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo page)
  {
    this.radio.showTrackInfo(this.item, page);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only the error codes -3 and -1 keep the page text.
    switch (code)
    {
    default: 
      break;
    case -3: 
    case -1: 
      // Replaces any earlier text. All other codes leave lastBadHtml unchanged.
      this.radio.lastBadHtml = html;
      break;
    }
  }
}
