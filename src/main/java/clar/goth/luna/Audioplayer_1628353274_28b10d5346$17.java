package clar.goth.luna;

/**
 * Callback that fills the player's info fields from fetched track info, then prepares the track
 * and shows dialog 2.
 */
final class 
Audioplayer_1628353274_28b10d5346$17

implements TrackInfoCallback 
{
    final 
    Audioplayer_1628353274_28b10d5346 
    audioplayer;
    
    final 
    AudioItem 
    item;

    Audioplayer_1628353274_28b10d5346$17(final Audioplayer_1628353274_28b10d5346 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) 
    {
        audioplayer.removeDialog(3);
        Audioplayer_1628353274_28b10d5346.resetPlayer(audioplayer);
        audioplayer.infoTitle = item.title;
        
        // A null result still goes ahead. Artist, album and genre become empty strings, so only
        // the item's title and description are shown.
        if (null != trackInfo) 
        {
	    	audioplayer.infoArtist = trackInfo.artist;
	        audioplayer.infoAlbum = trackInfo.album;
	        audioplayer.infoGenre = trackInfo.genre;
        }
        else 
        {
	        audioplayer.infoArtist = "";
	        audioplayer.infoAlbum = "";
	        audioplayer.infoGenre = "";
        }
        		
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;       
        
        Audioplayer_1628353274_28b10d5346.updateUi(audioplayer);
        // Set after updateUi and before prepareTrack, so prepareTrack already sees the flag as
        // true.
        audioplayer.trackInfoReady = true;
        Audioplayer_1628353274_28b10d5346.prepareTrack(audioplayer);
        audioplayer.showDialog(2);
    }
}
