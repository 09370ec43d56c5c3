/*
 * Runnable that removes dialog 3 from the player screen and shows a long toast saying track info
 * could not be retrieved.
 */
package clar.goth.luna;

import android.widget.Toast;

final class 
TrackInfoFailure

implements Runnable 
{
    final 
    Audio53572 
    audioplayer;

    TrackInfoFailure(final Audio53572 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() 
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }
}
