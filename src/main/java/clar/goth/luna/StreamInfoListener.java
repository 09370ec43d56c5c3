package clar.goth.luna;

/**
 * Receives track-info results for one item and hands shoutcast metadata back to the player that
 * created it.
 */
final class
StreamInfoListener

implements UrlTrackInfoTask.ResultListener 
{
    final 
    Audio53572 
    audioplayer;
    
    final 
    AudioItem 
    item;

    StreamInfoListener(final Audio53572 audioplayer, AudioItem item) 
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) 
    {
        audioplayer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String audioSource, final int error) 
    {
        // Only error codes -3 and -1 record the failing source. Any other code is ignored and
        // leaves lastBadHtml as it was.
        if (((-3 == error) || (-1 == error))) 
        {
	        // Remember the source that failed.
	        audioplayer.lastBadHtml = audioSource;  
        }
    }
}
