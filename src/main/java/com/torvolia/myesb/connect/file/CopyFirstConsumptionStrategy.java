package com.torvolia.myesb.connect.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Will move file from original location to temporary directory. The
 * issues is that this file can be locked by file system due to the move
 * operation, but this is much better than the other alternative, which
 * is to process the file while it's being copied. With this strategy it's
 * enough to keep a reference to the temporary, moved file
 */
public class CopyFirstConsumptionStrategy implements ConsumptionStrategy
{
    private static final Logger log = LoggerFactory.getLogger( HandsOffReleaseStrategy.class );

    /**
     * Maps each original path to its path in tempDir. An entry stays until the original no longer
     * exists.
     */
    private final Map<Path, Path> inTransit = new ConcurrentHashMap<Path, Path>();

    private final Path tempDir;
    private ConsumptionStrategy.Listener listener;

    public CopyFirstConsumptionStrategy() throws IOException
    {
        // Files keep only their name in this directory. A file whose name is already present there
        // fails to move, and the failure is logged.
        tempDir = Files.createTempDirectory( getClass().getName() );
    }


    @Override
    public void setListener( Listener listener )
    {
        this.listener = listener;
    }

    @Override
    public void consumeFile( Path file )
    {
        Path tempFile = tempDir.resolve( file.getFileName() );
        // Tracked before the move so there is no moment where the file has moved but check() does
        // not know about it.
        inTransit.put( file, tempFile );
        moveFile( file, tempFile );
    }


    @Async
    private void moveFile( Path file, Path tempFile )
    {
        try
        {
            log.debug( "Moving input file [{}] to temporary location [{}]", file, tempFile );
            Files.move( file, tempFile );
        }
        catch ( IOException e )
        {
            log.error( "Could not move [{}] to temporary directory [{}]: {}", file, tempDir, e.getMessage() );
        }
    }

    // A file is ready once it no longer exists at its original location
    @Scheduled( fixedDelay = 5000, initialDelay = 1000 )
    private void check()
    {
        // Removing through the map while iterating is allowed because ConcurrentHashMap iterators
        // are weakly consistent.
        for ( Iterator<Path> iterator = inTransit.keySet().iterator(); iterator.hasNext(); )
        {
            final Path sourceFile = iterator.next();
            final boolean exists = Files.exists( sourceFile );
            if ( exists )
            {
                continue;
            }

            // If a move failed and the original is still there, the entry is kept and checked
            // again every 5 s.
            listener.onReadyForProcessing( sourceFile, inTransit.remove( sourceFile ) );
        }
    }
}
