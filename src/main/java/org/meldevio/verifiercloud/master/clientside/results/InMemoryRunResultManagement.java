/*
 * Tracks run collections submitted by clients, hands them to the scheduler and relays each run's
 * outcome back to the submitting client. addRunCollection records the collection in a synchronized
 * multimap keyed by client and attaches one shared callback to every result future. The callbacks
 * run on a single daemon thread: they send results or cancellation notices, store results when a
 * run asks for it, and remove the collection from the map once all of its runs have reported. When
 * a client's connection is lost, its non-detachable collections are canceled and removed, while
 * detachable ones are left alone. Lookups by collection id scan the whole map.
 */
package org.meldevio.verifiercloud.master.clientside.results;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.master.clientside.client.ConnectionLostListener;
import org.meldevio.verifiercloud.master.clientside.user.DefaultUser;
import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.master.scheduler.ScheduledRunCollection;
import org.meldevio.verifiercloud.master.scheduler.Scheduler;
import org.meldevio.verifiercloud.master.scheduler.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.MasterToClientCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.RunFailedCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.RunResultCommand;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

public class InMemoryRunResultManagement implements RunResultManagement {

	private final Scheduler scheduler;

	private final RunResultStorage runResultStorage;

	private final Logger logger;

	/**
	 * A set multimap, so a given client and collection pair is held once; iteration and other
	 * compound steps lock the map object itself, as Guava's synchronized multimaps require.
	 */
	private final Multimap<ClientAbstraction, ScheduledRunCollection> scheduledCollections;

	private final ExecutorService resultExecutor;

	@Inject
	public InMemoryRunResultManagement(final Scheduler scheduler, final RunResultStorage runResultStorage,
			final Logger logger) {
		this.runResultStorage = checkNotNull(runResultStorage);

		this.logger = checkNotNull(logger);

		this.scheduler = checkNotNull(scheduler);

		this.scheduledCollections = Multimaps
				.synchronizedSetMultimap(HashMultimap.<ClientAbstraction, ScheduledRunCollection> create());

		final ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
		tfb.setDaemon(true).setNameFormat(getClass().getSimpleName() + "-pool-%d");
		// One thread runs the result callbacks one at a time; daemon threads do not keep the
		// process alive.
		this.resultExecutor = Executors.newSingleThreadExecutor(tfb.build());
	}

	@Override
	public void addRunCollection(final RunCollection runCollection, final boolean detachable,
			final ClientAbstraction client) {
		checkNotNull(runCollection);
		checkNotNull(client);

		User user;

		// A user name carried by the collection takes precedence over the user the client
		// authenticated as.
		if (runCollection.getUserName().isPresent()) {
			user = new DefaultUser(runCollection.getUserName().get());
		} else {
			user = client.getAuthorizedUser().getUser();
		}

		final ScheduledRunCollection scheduledRunCollection = scheduler.addRunCollection(runCollection, user,
				detachable);
		// Recorded before callbacks are attached, so a future that has already completed still
		// finds the entry for cleanupIfDone to remove.
		scheduledCollections.put(client, scheduledRunCollection);

		client.registerConnectionLostListener(new ClientConnectionLostListener());

		// One callback instance is shared by all futures of the collection, so its counter sees
		// the outcome of every run.
		final RunCallback runCollectionCallback = new RunCallback(client, scheduledRunCollection);

		for (ListenableFuture<RunResult> result : scheduledRunCollection.getResults()) {
			Futures.addCallback(result, runCollectionCallback, resultExecutor);
		}

	}

	private final class RunCallback implements FutureCallback<RunResult> {
		private final ClientAbstraction client;
		/**
		 * Counts completed runs, successes and failures alike, to tell when the collection is
		 * finished.
		 */
		private final AtomicInteger receivedResults = new AtomicInteger(0);
		private final ScheduledRunCollection scheduledRunCollection;
		private final RunCollection runCollection;

		private RunCallback(final ClientAbstraction client, final ScheduledRunCollection scheduledRunCollection) {
			this.client = client;
			this.scheduledRunCollection = scheduledRunCollection;
			this.runCollection = scheduledRunCollection.getRunCollection();
		}

		@Override
		public void onSuccess(@Nonnull final RunResult result) {
			checkNotNull(result);

			MasterToClientCommand resultCommand = new RunResultCommand(result.getRun(), result);

			// A result for a lost client is not sent, but it is still stored if requested and
			// still counted.
			if (client.isAlive()) {
				client.sendCommand(resultCommand);
			} else {
				logger.logf(Level.WARNING, "Cannot send run result %s to %s because connection is lost.", result,
						client);
			}

			if (result.getRun().storeResultOnMaster()) {
				runResultStorage.storeResult(result);
			}

			cleanupIfDone();
		}

		@Override
		public void onFailure(Throwable t) {
			// Only cancellations are reported to the client; other failures are just logged, and
			// nothing at all happens for a lost client apart from counting.
			if (client.isAlive()) {
				if (t instanceof RunCanceledException) {
					final RunCanceledException reason = (RunCanceledException) t;
					Run run = reason.getRun();

					client.sendCommand(new RunFailedCommand(run, reason));
				} else {
					logger.logf(Level.WARNING, t, "Run execution failed: %s", t.getMessage());
				}
			}

			cleanupIfDone();

		}

		private void cleanupIfDone() {
			// Example: with three runs, the third outcome brings the counter to 3 and removes the
			// entry; remove returns false if stopRunCollection or a lost connection already
			// removed it, so nothing is logged then.
			if (receivedResults.incrementAndGet() == runCollection.getRuns().size()) {
				boolean removed = scheduledCollections.remove(client, scheduledRunCollection);
				if (removed) {
					logger.logf(Level.FINEST, "Removed %s from scheduling list.", runCollection);
				}
			}
		}
	}

	private class ClientConnectionLostListener implements ConnectionLostListener {

		@Override
		public void connectionLost(ClientAbstraction client) {
			final ImmutableList<ScheduledRunCollection> clientCollections;
			// The filtered collections are copied into an immutable list under the map lock, so
			// the loop below can cancel and remove entries without iterating a live view of the
			// map.
			synchronized (scheduledCollections) {
				clientCollections = FluentIterable
						.from(scheduledCollections.get(client))
						.filter(new IsScheduledRunCollectionNotDetachablePredicate())
						.toList();
			}

			for (ScheduledRunCollection runCollection : clientCollections) {
				runCollection.cancelRunCollection();
				if (scheduledCollections.remove(client, runCollection)) {
					logger.logf(Level.FINEST, "Removed %s from scheduling list.", runCollection);
				}
			}
		}
	}

	@Override
	public Optional<ClientAbstraction> getClientForRunCollection(String runCollectionId) {
		// Two linear scans: one finds the collection by id, the other finds the client whose entry
		// holds it.
		final Optional<ScheduledRunCollection> scheduledRunCollection = getRunCollection(runCollectionId);

		if (scheduledRunCollection.isPresent()) {
			return getClientAbstraction(scheduledRunCollection.get());
		} else {
			return Optional.absent();
		}
	}

	@Override
	public boolean changeRunCollectionPriority(final String runCollectionId, final SchedulingPriority priority) {
		checkNotNull(runCollectionId);
		checkNotNull(priority);

		// Returns false when no tracked collection has this id, for example after cleanupIfDone
		// has removed a finished collection.
		final Optional<ScheduledRunCollection> rc = getRunCollection(runCollectionId);

		if (rc.isPresent()) {
			final ScheduledRunCollection runCollection = rc.get();
			runCollection.setPriority(priority);
			return true;
		}

		return false;

	}

	private Optional<ScheduledRunCollection> getRunCollection(String id) {
		synchronized (scheduledCollections) {
			// If several collections share an id, the first one in the map's iteration order is
			// returned.
			return FluentIterable.from(scheduledCollections.values()).firstMatch(new ScheduledRunCollectionByIdPredicate(id));
		}
	}

	@Override
	public boolean stopRunCollection(final String runCollectionId) {
		checkNotNull(runCollectionId);

		Optional<ScheduledRunCollection> possibleRunCollection = getRunCollection(runCollectionId);

		if (possibleRunCollection.isPresent()) {
			final ScheduledRunCollection scheduledRunCollection = possibleRunCollection.get();
			// Cancels first and then removes the entry; the result is true whenever the id was
			// found, even if the entry was already removed concurrently.
			scheduledRunCollection.cancelRunCollection();

			final Optional<ClientAbstraction> client = getClientAbstraction(scheduledRunCollection);

			if (client.isPresent() && scheduledCollections.remove(client.get(), scheduledRunCollection)) {
				logger.logf(Level.FINEST, "Removed %s from scheduling list.", scheduledRunCollection.getRunCollection());
			}
			return true;
		}

		return false;
	}

	private Optional<ClientAbstraction> getClientAbstraction(ScheduledRunCollection scheduledRunCollection) {
		synchronized (scheduledCollections) {
			// Reverse lookup by value equality, scanning every entry while holding the map lock.
			for (Map.Entry<ClientAbstraction, ScheduledRunCollection> entry : scheduledCollections.entries()) {
				if (entry.getValue().equals(scheduledRunCollection)) {
					return Optional.of(entry.getKey());
				}
			}
		}
		return Optional.absent();
	}

	private static final class ScheduledRunCollectionByIdPredicate implements Predicate<ScheduledRunCollection> {
		private final String id;

		private ScheduledRunCollectionByIdPredicate(String id) {
			this.id = id;
		}

		@Override
		public boolean apply(@Nonnull ScheduledRunCollection input) {
			checkNotNull(input);
			return input.getRunCollection().getId().equals(id);
		}
	}

	/**
	 * Selects the collections to cancel when their client's connection is lost.
	 */
	private static final class IsScheduledRunCollectionNotDetachablePredicate
			implements Predicate<ScheduledRunCollection> {
		@Override
		public boolean apply(@Nonnull ScheduledRunCollection scheduledRunCollections) {
			checkNotNull(scheduledRunCollections);
			return !scheduledRunCollections.isDetachable();
		}
	}

}
