package com.beltetra;

/**
 * Result listener bound to one owner and one item.
 */
final class Radio230800$15
implements StreamInfoTask.ResultListener
{
    final private Radio230800 owner;
    final private AudioItem item;

    Radio230800$15(Radio230800 paramRadio230800, AudioItem paramAudioItem)
    {
        this.owner = paramRadio230800;
        this.item = paramAudioItem;
    }

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
        this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String htmlOutput, int errorCode)
	{
		// Only error codes -3 and -1 keep the output text; all other codes are ignored.
		if ((errorCode == -3) ||
			(errorCode == -1))
		{
			this.owner.lastTrackError = htmlOutput;
		}
	}
}
