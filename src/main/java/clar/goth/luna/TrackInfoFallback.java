/*
 * Runnable that removes dialog 3 and fills the player's track-info fields from the item alone,
 * leaving artist, album and stream metadata empty. It then marks track info as showing and opens
 * dialog 2.
 */
package clar.goth.luna;

final class 
TrackInfoFallback 

implements Runnable 
{
    final 
    Audio53572 
    audioplayer;
    
    final 
    AudioItem 
    item;

    TrackInfoFallback(Audio53572 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() 
    {
        audioplayer.removeDialog(3);
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
