/*
 * Receives the outcome of a StreamInfoTask for one item. A result goes, with the item, to the
 * radio's showTrackInfo. An error may only store the returned HTML in the radio's lastBadHtml and
 * shows nothing.
 */
package com.beltetra;

/**
 * Listener tied to one radio and one audio item.
 */
final class Radio230801_StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Radio230801 radio;
  final AudioItem item;

  Radio230801_StreamInfoListener(Radio230801 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo page)
  {
    // No error reaches this call, so a failed lookup opens no dialog here.
    this.radio.showTrackInfo(this.item, page);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only a bad or missing status page keeps the page text.
    switch (code)
    {
    default: 
      break;
    case StreamInfoTask.ERROR_BAD_STATUS:
    case StreamInfoTask.ERROR_NO_STATUS:
      // Replaces any earlier text. All other codes leave lastBadHtml unchanged.
      this.radio.lastBadHtml = html;
      break;
    }
  }
}
