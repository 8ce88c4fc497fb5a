/*
 * Delegates to an instant release strategy until a positive hands-off time is set, then swaps in a
 * new HandsOffReleaseStrategy. Set the time before setListener, because the listener goes only to
 * the delegate current at that call.
 */
package com.torvolia.myesb.connect.file;

import java.nio.file.Path;

import org.threeten.bp.Duration;

public class ReleaseStrategyFacade implements ReleaseStrategy
{
    private ReleaseStrategy delegee = new InstantReleaseStrategy();

    public void setHandsOffDuration( Duration handsOffDuration )
    {
        final HandsOffReleaseStrategy handsoff = new HandsOffReleaseStrategy();
        handsoff.setHandsOffDuration( handsOffDuration );
        delegee = handsoff;
    }

    public void setHandsOffMillis( long millis )
    {
        if ( millis > 0 )
        {
            setHandsOffDuration( Duration.ofMillis( millis ) );
        }
    }

    @Override
    public void addFile( Path file )
    {
        delegee.addFile( file );
    }

    @Override
    public void setListener( Listener listener )
    {
        delegee.setListener( listener );
    }
}
