package clar.goth.luna;

/**
 * Receives track-info results for one item and hands shoutcast metadata back to the player that
 * created it.
 */
final class
Audioplayer_1628353274_28b10d5346$16

implements UrlTrackInfoTask.ResultListener 
{
    final 
    Audio53572 
    audioplayer;
    
    final 
    AudioItem 
    item;

    Audioplayer_1628353274_28b10d5346$16(final Audio53572 audioplayer, AudioItem item) 
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) 
    {
        Audioplayer_1628353274_28b10d5346$16.this.audioplayer.showTrackInfo(Audioplayer_1628353274_28b10d5346$16.this.item, metadata);
    }

    @Override
    public final void onError(String audioSource, final int error) 
    {
        // Only error codes -3 and -1 record the failing source. Any other code is ignored and
        // leaves lastBadHtml as it was.
        if (((-3 == error) || (-1 == error))) 
        {
	        // Remember the source that failed.
	        Audioplayer_1628353274_28b10d5346$16.this.audioplayer.lastBadHtml = audioSource;  
        }
    }
}
