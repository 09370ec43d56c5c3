package clar.goth.luna;

/**
 * Callback that fills the screen's track-info fields from fetched track info, then shows dialog 2.
 */
final class 
TrackInfoDialogCallback

implements TrackInfoCallback 
{
    final 
    Audio53572 
    audioplayer;
    
    final 
    AudioItem 
    item;

    TrackInfoDialogCallback(final Audio53572 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) 
    {
        audioplayer.removeDialog(3);
        audioplayer.trackInfoTitle = item.title;
        
        // A null result still goes ahead. Artist and album become empty strings, so only
        // the item's title and description are shown.
        if (null != trackInfo) 
        {
	    	audioplayer.trackInfoArtist = trackInfo.artist;
	        audioplayer.trackInfoAlbum = trackInfo.album;
        }
        else 
        {
	        audioplayer.trackInfoArtist = "";
	        audioplayer.trackInfoAlbum = "";
        }
        		
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;       
        
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
