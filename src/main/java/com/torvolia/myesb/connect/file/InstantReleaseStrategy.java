/*
 * Releases each added file to the listener at once, with no waiting; setListener must be called
 * before addFile.
 */
package com.torvolia.myesb.connect.file;

import java.nio.file.Path;

public class InstantReleaseStrategy implements ReleaseStrategy
{
    private Listener listener;


    @Override
    public void addFile(Path file)
    {
        listener.onReadyForConsumption( file );
    }

    @Override
    public void setListener( Listener listener ) {
        this.listener = listener;
    }
}
