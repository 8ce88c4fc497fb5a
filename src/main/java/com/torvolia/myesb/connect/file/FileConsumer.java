package com.torvolia.myesb.connect.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.core.MessageSource;
import org.springframework.integration.file.filters.FileListFilter;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Message source fed in stages: the filter, then a ReleaseStrategy that decides when a file is
 * stable, then a ConsumptionStrategy that hands it over. receive() drains the resulting queue.
 */
public class FileConsumer implements MessageSource<File>
{
	private final Logger log = LoggerFactory.getLogger(FileConsumer.class);

	private Path sourceDir;
	/**
	 * Filled by ConsumptionListener on strategy threads and drained by receive(). The concurrent
	 * queue means neither side needs a lock.
	 */
	private final ConcurrentLinkedQueue<Message<File>> releasedFiles = new ConcurrentLinkedQueue<Message<File>>();

	private ReleaseStrategy releaseStrategy;
	private ReleaseListener releaseListener = new ReleaseListener();

	private ConsumptionStrategy consumptionStrategy;
	private ConsumptionListener consumptionListener = new ConsumptionListener();

	private FileListFilter<File> filterStrategy;

	private WatchService watchService;

	/**
	 * Should be called when bean is created to (perhaps among other things) create the
	 * {@code WatchService} for the file system we're polling.
	 */
	public void init() {

		try {
			// If input directory does not exist, create one.
			Files.createDirectories(sourceDir);
		} catch (IOException e) {
			// Cannot fix this
			log.error("Could not create input directory", e);
			// Without the directory nothing can be listed or watched. watchService stays null,
			// which makes pollWatchService do nothing.
			return;
		}

		// First, filter the already existing files in directory
		final List<File> unfiltered = new LinkedList<File>();
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(sourceDir)) {
			for ( Path path: directoryStream ) {
				unfiltered.add(sourceDir.resolve(path).toFile());
			}
		} catch (IOException e) {
			// A listing failure is only logged. Startup continues with the entries read so far and
			// still starts the watch.
			log.error("Failure while trying to list directory content", e);
		}

		// Then ask the fileListFilter to filter the list
		final List<File> readyForReleaseStrategy = filterStrategy.filterFiles(unfiltered.toArray(new File[0])); // new File[0] to get correct array type from List.toArray()
		// Files present at startup take the same release path as watched ones. Without a release
		// strategy they go straight to consumption.
		for ( File f : readyForReleaseStrategy ) {
			if ( releaseStrategy == null ) {
				log.warn("No release strategy supplied. Releasing file immediately");
				releaseListener.onReadyForConsumption(f.getAbsoluteFile().toPath());
				continue;
			}
			log.info("Found already-existing file [{}]", f.getAbsoluteFile().toPath().toString());
			releaseStrategy.addFile(f.getAbsoluteFile().toPath());
		}

		log.info("Watching directory " + sourceDir.toString());
		final FileSystem fs = FileSystems.getDefault();
		try {
			watchService = fs.newWatchService();
			// Only ENTRY_CREATE is registered, so later writes to a file raise no events. Deciding
			// when a file is stable is left to the release strategy.
			sourceDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
		} catch (IOException e) {
			// Unchecked, so bean initialisation fails instead of running without a watch.
			throw new RuntimeException("Unable to create filesystem watch service!", e);
		}
	}

	public void setDirectory(String dir) {
		// Closing the old service makes a take() blocked on it throw. init() must run again to
		// watch the new directory.
		if (watchService != null) {
			try {
				watchService.close();
			}
			catch (Throwable t) {
				log.warn("Error closing filesystem watchservice!", t);
			}
		}
		this.sourceDir = Paths.get(dir);
	}

	public void setFilterStrategy(FileListFilter<File> filterStrategy) {
		this.filterStrategy = filterStrategy;
	}

	/**
	 * take() blocks until an event arrives, so each run can hold its scheduler thread for a long
	 * time. The 10 ms delay only spaces out batches.
	 */
	@Scheduled( fixedDelay = 10 )
	private void pollWatchService() {
		if (watchService == null) {
			return;
		}
		try {
			final WatchKey key = watchService.take();
			for ( WatchEvent<?> event : key.pollEvents() ) {

				@SuppressWarnings("unchecked") // Only paths are registered with the watch service
				final WatchEvent<Path> ev = (WatchEvent<Path>) event;
				final WatchEvent.Kind<?> kind = ev.kind();
				// OVERFLOW carries no path. The lost events are not recovered here.
				if ( kind == StandardWatchEventKinds.OVERFLOW ) {
					continue;
				}

				final Path file = ev.context();
				// The event context is relative to the registered directory.
				final Path full = sourceDir.resolve(file);

				// Check that this very file passes the filter strategy.
				final List<File> matching = filterStrategy.filterFiles(new File[]{ full.toFile() });
				// If file does not fit the filter, skip it
				if ( matching.size() == 0 ) {
					log.debug("Skipping file [{}] as it does not match the filter pattern.", full.toString());
					continue;
				}
				// If no release strategy has been set, just release the file immediately
				if ( releaseStrategy == null ) {
					log.warn("No release strategy supplied. Releasing file immediately");
					releaseListener.onReadyForConsumption(full);
					continue;
				}
				// Add file to the hands-off pool
				releaseStrategy.addFile(full);
			}
			// Reset the key so we get next batch of files as well
			key.reset();
		} catch (Throwable t) {
			// Not really something we can recover from.
			log.warn("Interrupted while waiting for filesystem events. Stopping poll loop!", t);
		}
	}

	public ConsumptionStrategy getConsumptionStrategy() {
		return consumptionStrategy;
	}

	public void setConsumptionStrategy(ConsumptionStrategy consumptionStrategy) {
		// FileConsumer is the single listener to consumption strategy
		consumptionStrategy.setListener( consumptionListener );
		this.consumptionStrategy = consumptionStrategy;
	}

	public ReleaseStrategy getReleaseStrategy() {
		return releaseStrategy;
	}

	public void setReleaseStrategy(ReleaseStrategy releaseStrategy) {
		// A null argument installs a ReleaseStrategyFacade which, as created here, releases files
		// immediately.
		if ( releaseStrategy != null ) {
			releaseStrategy.setListener( releaseListener );
			this.releaseStrategy = releaseStrategy;
		}
		else {
			// Will hit here when no release-strategy is set
			log.warn("No correct ReleaseStrategy was found, instantiating one");
			this.releaseStrategy = new ReleaseStrategyFacade();
			this.releaseStrategy.setListener(releaseListener);
		}
	}

	@Override
	public org.springframework.messaging.Message<File> receive() {

		// Returns null when nothing is queued, which pollers treat as "no message".
		return releasedFiles.poll();
	}


	public class ConsumptionListener implements ConsumptionStrategy.Listener
	{
		@Override
		public void onReadyForProcessing(Path originalFile, Path tempFile) {

			// The payload and file_name refer to the file's current location, which may be the
			// temporary copy.
			final Message<File> msg = MessageBuilder
					.withPayload(tempFile.toFile())
					.setHeader("file_originalFile", tempFile.toFile())
					.setHeader("file_name", tempFile.getFileName())
					.build()
					;

			releasedFiles.add( msg );
		}
	}

	public class ReleaseListener implements ReleaseStrategy.Listener
	{
		@Override
		public void onReadyForConsumption(Path file) {
			// Without a consumption strategy a released file is logged and dropped, and is not
			// retried.
			if (consumptionStrategy == null) {
				log.error("No consumption stategy supplied. No files will be consumed by this poller!");
			}
			else {
				consumptionStrategy.consumeFile( file );
			}
		}
	}

}
