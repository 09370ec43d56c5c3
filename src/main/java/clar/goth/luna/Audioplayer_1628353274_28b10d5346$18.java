package clar.goth.luna;

/**
 * Fallback used without track info. It takes the item's title and description and clears the other
 * fields.
 */
final class 
Audioplayer_1628353274_28b10d5346$18 

implements Runnable 
{
    final 
    Audio53572 
    audioplayer;
    
    final 
    AudioItem 
    item;

    Audioplayer_1628353274_28b10d5346$18(Audio53572 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() 
    {
        audioplayer.removeDialog(3);
        audioplayer.trackInfoTitle = Audioplayer_1628353274_28b10d5346$18.this.item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = Audioplayer_1628353274_28b10d5346$18.this.item.description;
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
