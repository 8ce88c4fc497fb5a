package com.torvolia.myesb.connect.file;

import java.nio.file.Path;

/**
 * Second stage after a ReleaseStrategy: it takes a released file and reports when its content can
 * be processed, possibly from a new location.
 */
public interface ConsumptionStrategy
{
    interface Listener
    {
        /**
         * Called when content of file is considered safe for processing.
         *
         * @param originalFile Path where the file was originally located
         * @param currentFile  Path where the file currently is located. If a move was made, this is the new location.
         */
        void onReadyForProcessing( Path originalFile, Path currentFile );
    }

    /**
     * Set the listener to notify the polling service when file is ready for polling
     */
    void setListener( Listener listener );

    /**
     * Invoked when a file is released
     */
    void consumeFile( Path file );
}
