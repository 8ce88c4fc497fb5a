/*
 * Holds each added file back until its size stays unchanged for a whole hands-off period, then
 * hands it to the listener. addFile records the file's current size in a PathState and puts it in
 * a timeline bucket keyed by its release instant. A scheduled check runs every second and drains
 * every bucket whose instant has passed. A file whose size changed gets a fresh period, and an
 * unchanged one is removed from the current set and released. The listener must be set before any
 * bucket falls due.
 */
package com.torvolia.myesb.connect.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public class HandsOffReleaseStrategy implements ReleaseStrategy {

	private static final Logger	log	= LoggerFactory.getLogger(HandsOffReleaseStrategy.class);

	/**
	 * Sorted keys let check take every due bucket through one headMap view; because instants are
	 * cut to whole seconds, files added within the same second share one bucket.
	 */
	private final ConcurrentSkipListMap<Instant, Set<PathState>> timeline = new ConcurrentSkipListMap<Instant, Set<PathState>>();
	/**
	 * Paths under hands-off; only the call that actually removes a path from here releases it, so
	 * a path with two pending states is released once.
	 */
	private final Set<Path> current = Collections.newSetFromMap(new ConcurrentHashMap<Path, Boolean>());

	private Listener listener;
	private Duration handsOffDuration = Duration.ofSeconds(30); // 30 seconds is the default

	public void setHandsOffDuration(Duration handsOffDuration) {
		this.handsOffDuration = handsOffDuration;
	}

	/**
	 * Shortcut for {@code setHandsOffDuration(Duration.ofMillis(millis));}
	 */
	public void setHandsOffMillis(long millis) {
		this.setHandsOffDuration(Duration.ofMillis(millis));
	}

	@Override
	public void setListener(ReleaseStrategy.Listener listener) {
		this.listener = listener;
	}

	@Override
	public void addFile(Path file) {

		log.info("Adding new file [{}]", file);
		try {
			startHandsOff(file);
		}
		catch (IOException e) {
			log.error("Could not start hands-off period for file [{}]: {}", file, e.getMessage());
		}
	}

	@Scheduled( fixedDelay = 1000, initialDelay = 1000 )
	private void check() {
		// The head map includes now itself, so a bucket due this very second is handled in this
		// pass.
		for (Map.Entry<Instant, Set<PathState>> entry: timeline.headMap(Instant.now(), true).entrySet()) {
			final Set<PathState> bucket = entry.getValue();
			Iterator<PathState> i = bucket.iterator();
			while (i.hasNext()) {
				PathState state = i.next();
				final Path file = state.path;
				log.debug("CHECKING {}", file);

				// The state leaves its bucket before the size check, so if reading the size
				// throws, the catch below logs it and the file gets no new period.
				i.remove();
				try {
					if (state.hasChanged()) {
						log.debug("File [{}] has changed during hands-off period. New hands-off period instated.", file);
						// Keep in the co-ord list, but add new hands-off node
						startHandsOff(file);
					}
					else {
						// Remove, as we don't mean to return to the file
						if (current.remove(file)) {
							log.info("File [{}] ready to be consumed", file);
							log.debug("{} candidates still waiting", current.size());
							listener.onReadyForConsumption(file);
						}
					}
				}
				catch (Exception e) {
					log.error("Could not get file size for file [{}]: {}", file, e.getMessage());
				}
			}
		}
	}

	private void startHandsOff(Path path) throws IOException {

		current.add(path);

		// With a 30 s duration, adding at 10.7 s past a whole second gives 40.7 s, cut to 40 s, so
		// a release can come up to a second before the full period.
		final Instant releaseInstant = Instant.now().plus(handsOffDuration).truncatedTo(ChronoUnit.SECONDS);
		Set<PathState> set;
		// Locked so two adds due in the same second cannot each create a bucket and overwrite one
		// another.
		synchronized (timeline) {
			if (timeline.containsKey( releaseInstant )) {
				set = timeline.get(releaseInstant);
			}
			else {
				set = new HashSet<PathState>();
				timeline.put(releaseInstant, set);
			}
		}

		set.add(new PathState(path));
	}

	private class PathState {

		private final Path path;
		private final long size;

		public PathState(Path path) throws IOException {
			this.path = path;
			// The baseline size is read when the state is built, so a missing file makes the
			// constructor throw and addFile logs it.
			this.size = Files.size(path);
		}

		public boolean hasChanged() throws IOException {
			return size != Files.size(path);
		}
	}

}
