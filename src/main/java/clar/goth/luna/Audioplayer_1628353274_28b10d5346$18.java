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
    Audioplayer_1628353274_28b10d5346 
    audioplayer;
    
    final 
    AudioItem 
    item;

    Audioplayer_1628353274_28b10d5346$18(Audioplayer_1628353274_28b10d5346 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() 
    {
        audioplayer.removeDialog(3);
        Audioplayer_1628353274_28b10d5346.resetPlayer(Audioplayer_1628353274_28b10d5346$18.this.audioplayer);
        // Unlike the track-info callback, prepareTrack runs here before the info fields are filled
        // and before trackInfoReady becomes true.
        Audioplayer_1628353274_28b10d5346.prepareTrack(Audioplayer_1628353274_28b10d5346$18.this.audioplayer);
        audioplayer.infoTitle = Audioplayer_1628353274_28b10d5346$18.this.item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = Audioplayer_1628353274_28b10d5346$18.this.item.description;
        Audioplayer_1628353274_28b10d5346.updateUi(Audioplayer_1628353274_28b10d5346$18.this.audioplayer);
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
    }
}
