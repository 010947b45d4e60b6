package io.ixlatra.appfuse.audit;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.audit.AuditEvent;
import org.springframework.boot.actuate.audit.AuditEventRepository;
import org.springframework.context.SmartLifecycle;

/**
 * Bounded asynchronous audit sink and query facade.
 *
 * <p>The repository is a shared singleton. Plain events are retained only while
 * enabled; administrative enable/disable changes are queued separately and
 * logged by the worker thread. Events and controls can be dropped if the logger
 * fails, the buffer fills, or the application stops. The application makes
 * no delivery or completeness guarantee. Failed writes are not reclassified.
 */
public final class AsyncAuditEventRepository
		implements AuditEventRepository, AuditControl, SmartLifecycle, AutoCloseable {

	private final AuditStorage storage;
	private final AuditWriteSettings settings;
	private final AuditSnapshotCodec codec;
	private final Consumer<AuditStatus> diagnostics;
	private final Consumer<ControlChange> controlLog;

	private enum State {
		/**
		 * Created and waiting for lifecycle start.
		 */
		NEW,
		/**
		 * Accepting events while enabled and logging administrative controls.
		 */
		RUNNING,
		/**
		 * Auditing stopped after a fatal writer error.
		 */
		FAILED,
		/**
		 * Shutdown started.
		 */
		STOPPING,
		/**
		 * Shutdown completed.
		 */
		CLOSED
	}

	private enum Counter {
		/**
		 * Events accepted into the queue.
		 */
		ACCEPTED,
		/**
		 * Events written to storage.
		 */
		WRITTEN,
		/**
		 * Events not queued because auditing was disabled.
		 */
		DISABLED,
		/**
		 * Calls not waited for because the ingress lock was busy.
		 */
		BUSY,
		/**
		 * Events not queued because the bounded queue was full.
		 */
		FULL,
		/**
		 * Events not queued because snapshotting failed.
		 */
		SNAPSHOT_FAILED,
		/**
		 * Events in batches whose write failed.
		 */
		BATCH_FAILED,
		/**
		 * Unknown commit outcomes.
		 */
		COMMIT_UNKNOWN,
		/**
		 * Write failures that left the connection unsafe.
		 */
		CONNECTION_UNSAFE,
		/**
		 * Queued events cleared during administrative disablement, stop, or failure.
		 */
		CLEARED,
		/**
		 * Failed diagnostic emissions.
		 */
		LOGGER_FAILED,
		/**
		 * Enable/disable changes accepted for retained logging.
		 */
		CONTROL_ACCEPTED,
		/**
		 * Enable/disable changes logged successfully.
		 */
		CONTROL_LOGGED,
		/**
		 * Control changes dropped at the bounded boundary or during queue clearing.
		 */
		CONTROL_DROPPED,
		/**
		 * Failed asynchronous control-change log emissions.
		 */
		CONTROL_LOGGER_FAILED
	}

	private record Pending(AuditEventSnapshot snapshot, long queuedAt) {
	}

	record ControlChange(Instant timestamp, String principal, String subject, boolean previous, boolean enabled) {
	}

	/**
	 * Guards both queues, state, enabled, inFlight, quarantined, generation and worker. Counters
	 * are atomic and are updated without it.
	 */
	private final ReentrantLock gate = new ReentrantLock();
	private final Condition wake = gate.newCondition();
	private final ArrayDeque<Pending> queue = new ArrayDeque<>();
	private final ArrayDeque<ControlChange> controlQueue = new ArrayDeque<>();
	private final AtomicLongArray counters = new AtomicLongArray(Counter.values().length);
	private State state = State.NEW;
	/**
	 * Whether events are accepted while running; administrative controls are tracked separately.
	 */
	private boolean enabled;
	/**
	 * True while a prepared batch is being written to storage.
	 */
	private boolean inFlight;
	/**
	 * True once a failed write reported that its connection was quarantined.
	 */
	private boolean quarantined;
	/**
	 * Increments for every enablement transition so old snapshots cannot publish.
	 */
	private long generation;
	private Thread worker;
	/**
	 * Read and written only on the worker thread, by diagnose and logControlChanges.
	 */
	private boolean loggerFailed;
	/**
	 * Volatile because setEnabled reads it on caller threads while the worker sets it outside the
	 * gate.
	 */
	private volatile boolean controlLoggerFailed;
	/**
	 * Starts null so the first non-zero error set is always emitted.
	 */
	private Map<String, Long> lastDiagnostics;

	/**
	 * Creates the singleton repository and starts no worker until lifecycle start.
	 *
	 * <p>Diagnostics emit counter-only status on the asynchronous auditing
	 * thread.
	 * A diagnostics failure disables further diagnostics and control logging.
	 */
	public AsyncAuditEventRepository(AuditStorage storage, AuditWriteSettings settings) {
		this(storage, settings, status -> LoggerFactory
				.getLogger(AsyncAuditEventRepository.class)
				.warn("Audit writer state={} counters={}", status.state(), status.counters()));
	}

	AsyncAuditEventRepository(
			AuditStorage storage,
			AuditWriteSettings settings,
			Consumer<AuditStatus> diagnostics) {
		this(storage, settings, diagnostics, change -> {
			Logger logger = LoggerFactory.getLogger(AsyncAuditEventRepository.class);
			if (change.subject() == null) {
				logger.info(
						"Audit control timestamp={} principal=\"{}\" previous={} enabled={}",
						change.timestamp(), change.principal(), change.previous(), change.enabled());
			}
			else {
				logger.info(
						"Audit control timestamp={} principal=\"{}\" subject=\"{}\" previous={} enabled={}",
						change.timestamp(), change.principal(), change.subject(),
						change.previous(), change.enabled());
			}
		});
	}

	AsyncAuditEventRepository(
			AuditStorage storage,
			AuditWriteSettings settings,
			Consumer<AuditStatus> diagnostics,
			Consumer<ControlChange> controlLog) {
		this.storage = Objects.requireNonNull(storage);
		this.settings = Objects.requireNonNull(settings);
		this.diagnostics = Objects.requireNonNull(diagnostics);
		this.controlLog = Objects.requireNonNull(controlLog);
		this.codec = new AuditSnapshotCodec(settings.maxPayloadBytes());
		this.enabled = settings.enabled();
	}

	/**
	 * Queues an event without blocking the caller.
	 *
	 * <p>If the gate is busy, the event is dropped and counted. Snapshotting runs
	 * outside the gate; the event is queued only if the enablement generation is
	 * unchanged and the queue has room. Storage failures and shutdown may still
	 * lose accepted events.
	 */
	@Override
	public void add(AuditEvent event) {
		long observedGeneration;
		// Producers never wait. Contention drops the event and counts it as BUSY.
		if (!gate.tryLock()) {
			count(Counter.BUSY, 1);
			return;
		}
		try {
			if (!accepting()) {
				count(Counter.DISABLED, 1);
				return;
			}
			// Captured so that a disable or re-enable during the unlocked snapshot step discards
			// this snapshot, even if auditing is enabled again.
			observedGeneration = generation;
		}
		finally {
			gate.unlock();
		}

		AuditEventSnapshot snapshot;
		try {
			// Runs outside the gate so slow encoding does not block other producers. A failure
			// drops only this event.
			snapshot = codec.snapshot(event);
		}
		catch (RuntimeException ignored) {
			count(Counter.SNAPSHOT_FAILED, 1);
			return;
		}

		if (!gate.tryLock()) {
			count(Counter.BUSY, 1);
			return;
		}
		try {
			if (!accepting() || generation != observedGeneration) {
				count(Counter.DISABLED, 1);
				return;
			}
			// At capacity the event is dropped. For example, capacity 1000 with 1000 queued
			// rejects the next event.
			if (queue.size() >= settings.queueCapacity()) {
				count(Counter.FULL, 1);
				return;
			}
			// Monotonic nanoTime, used only for the flush deadline in nextBatch.
			queue.addLast(new Pending(snapshot, System.nanoTime()));
			count(Counter.ACCEPTED, 1);
			wake.signal();
		}
		finally {
			gate.unlock();
		}
	}

	/**
	 * Delegates a monitoring read directly to durable storage.
	 */
	@Override
	public List<AuditEvent> find(String principal, Instant after, String type) {
		try {
			return storage.find(AuditSnapshotCodec.principal(principal), after, type).stream()
					.map(codec::event)
					.toList();
		}
		catch (RuntimeException ignored) {
			// Callers see only the QUERY_FAILED reason; the underlying cause is not attached.
			throw new AuditStorageException(AuditStorageException.Reason.QUERY_FAILED, false, false);
		}
	}

	private boolean accepting() {
		return enabled && state == State.RUNNING;
	}

	/**
	 * Starts the daemon worker. A stopped repository is terminal and cannot
	 * be started again.
	 */
	@Override
	public void start() {
		gate.lock();
		try {
			if (state != State.NEW) {
				return;
			}
			// Stack size 0 means the default. The false argument stops the thread inheriting
			// inheritable thread-locals from the starter.
			worker = new Thread(null, this::run, "audit-writer", 0, false);
			worker.setDaemon(true);
			// Set before start so the worker's first nextBatch sees RUNNING.
			state = State.RUNNING;
			worker.start();
		}
		finally {
			gate.unlock();
		}
	}

	/**
	 * Prepares batches under the gate, performs storage I/O outside it, and
	 * continues independently of Spring event delivery. Interruption ends the
	 * worker.
	 */
	private void run() {
		try {
			while (true) {
				var batch = nextBatch();
				if (batch == null) {
					break;
				}
				if (!batch.isEmpty()) {
					try {
						storage.writeBatch(batch);
						count(Counter.WRITTEN, batch.size());
					}
					catch (AuditStorageException e) {
						count(Counter.BATCH_FAILED, batch.size());
						// BATCH_FAILED counts events, while COMMIT_UNKNOWN and CONNECTION_UNSAFE
						// count one per failed batch.
						if (e.reason() == AuditStorageException.Reason.COMMIT_UNKNOWN) {
							count(Counter.COMMIT_UNKNOWN, 1);
						}
						if (e.reason() == AuditStorageException.Reason.CONNECTION_UNSAFE) {
							count(Counter.CONNECTION_UNSAFE, 1);
						}
						// Only terminal failures stop auditing. Otherwise the batch is lost and
						// the worker continues.
						if (e.terminal()) {
							fail(e.quarantined());
						}
					}
					catch (RuntimeException ignored) {
						count(Counter.BATCH_FAILED, batch.size());
					}
					finally {
						// Cleared after success or failure, so status never reports a finished
						// write as in flight.
						gate.lock();
						try {
							inFlight = false;
							wake.signalAll();
						}
						finally {
							gate.unlock();
						}
					}
				}
				// Runs on every pass, including passes with no batch, so controls and diagnostics
				// progress without events.
				logControlChanges();
				diagnose();
			}
		}
		catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
		finally {
			gate.lock();
			try {
				// Exiting while still RUNNING, for example on interrupt or an Error, marks the
				// repository FAILED and drops the queue. During close the state is already
				// STOPPING, so only controls are cleared.
				if (state == State.RUNNING) {
					state = State.FAILED;
					generation++;
					clear();
				}
				clearControls();
				inFlight = false;
			}
			finally {
				gate.unlock();
			}
		}
	}

	/**
	 * Returns {@code null} once the repository stops running, an empty list when
	 * no batch is due yet, or the next batch once it is full or its oldest event
	 * has waited a flush interval. Waits at most for the configured flush interval
	 * when no control change is pending.
	 */
	private List<AuditEventSnapshot> nextBatch() throws InterruptedException {
		gate.lock();
		try {
			if (state != State.RUNNING) {
				return null;
			}
			// Waits only when both queues are empty. After a signal or a timeout the state is
			// rechecked.
			if (queue.isEmpty() && controlQueue.isEmpty()) {
				wake.awaitNanos(settings.flushInterval().toNanos());
				if (state != State.RUNNING) {
					return null;
				}
			}
			if (queue.isEmpty()) {
				return List.of();
			}
			// Time left before the oldest event is due. For example, a 1 s interval with the
			// oldest event queued 300 ms ago leaves 700 ms.
			var remaining = settings.flushInterval().toNanos()
					- (System.nanoTime() - queue.getFirst().queuedAt());
			// A partial batch is held until it is full or due. A pending control skips the wait so
			// it is logged promptly.
			if (queue.size() < settings.batchSize() && remaining > 0) {
				if (controlQueue.isEmpty()) {
					wake.awaitNanos(remaining);
				}
				return List.of();
			}
			var batch = new ArrayList<AuditEventSnapshot>(settings.batchSize());
			// Takes at most batchSize events; the rest stay queued for the next pass.
			while (!queue.isEmpty() && batch.size() < settings.batchSize()) {
				batch.add(queue.removeFirst().snapshot());
			}
			if (batch.isEmpty()) {
				return List.of();
			}
			// Set under the gate before release; run clears it after the write.
			inFlight = true;
			return List.copyOf(batch);
		}
		finally {
			gate.unlock();
		}
	}

	private void fail(boolean quarantine) {
		gate.lock();
		try {
			// Quarantine is one-way: a later clean failure never clears it.
			quarantined |= quarantine;
			// Only a running repository moves to FAILED. A stopping or closed one keeps its state.
			if (state == State.RUNNING) {
				state = State.FAILED;
				generation++;
				clear();
			}
		}
		finally {
			gate.unlock();
		}
	}

	/**
	 * Emits the status whenever the error counters change and are not all zero.
	 * Successful publication and write counters alone do not generate records.
	 */
	private void diagnose() {
		if (loggerFailed) {
			return;
		}
		var current = status();
		// Success counters are removed, so only a change in the error counters triggers emission.
		var errors = new LinkedHashMap<String, Long>(current.counters());
		errors.remove(Counter.ACCEPTED.name());
		errors.remove(Counter.WRITTEN.name());
		errors.remove(Counter.DISABLED.name());
		errors.remove(Counter.CLEARED.name());
		errors.remove(Counter.CONTROL_ACCEPTED.name());
		errors.remove(Counter.CONTROL_LOGGED.name());
		if (errors.equals(lastDiagnostics)
				|| errors.values().stream().allMatch(value -> value == 0)) {
			return;
		}
		lastDiagnostics = errors;
		try {
			diagnostics.accept(current);
		}
		catch (RuntimeException ignored) {
			// One failure permanently disables both diagnostics and control logging.
			loggerFailed = true;
			controlLoggerFailed = true;
			count(Counter.LOGGER_FAILED, 1);
		}
	}

	/**
	 * Returns a point-in-time status snapshot. An enabled repository can be
	 * stopped because it is not running yet or because it has failed. A running
	 * repository can be temporarily inaccepting when disabled by configuration.
	 */
	@Override
	public AuditStatus status() {
		gate.lock();
		try {
			var values = new LinkedHashMap<String, Long>();
			for (var counter : Counter.values()) {
				values.put(counter.name(), counters.get(counter.ordinal()));
			}
			return new AuditStatus(
					enabled,
					accepting(),
					state.name(),
					queue.size(),
					inFlight,
					quarantined,
					values);
		}
		finally {
			gate.unlock();
		}
	}

	/**
	 * Changes enablement without attributing a principal.
	 */
	@Override
	public AuditStatus setEnabled(boolean value) {
		return setEnabled(value, null);
	}

	/**
	 * Changes configuration and advances the generation when the value changes.
	 * Disablement discards queued events. The change is queued for the worker,
	 * which logs it after this call returns.
	 */
	@Override
	public AuditStatus setEnabled(boolean value, String principal) {
		return setEnabled(value, principal, null);
	}

	/**
	 * Changes configuration without trusting either identity. Principal and
	 * subject are sanitized and bounded for the log text.
	 */
	@Override
	public AuditStatus setEnabled(boolean value, String principal, String subject) {
		// Sanitized before taking the gate to keep the locked section short.
		var actor = controlPrincipal(principal);
		var target = subject == null ? null : controlPrincipal(subject);
		gate.lock();
		try {
			// After failure or stop, the request is ignored and the current status is returned. In
			// NEW, the change is applied and queued.
			if (state != State.NEW && state != State.RUNNING) {
				return status();
			}
			if (enabled != value) {
				var previous = enabled;
				enabled = value;
				// Invalidates snapshots that add() took under the previous generation.
				generation++;
				if (!value) {
					clear();
				}
				// The control queue reuses the event queue capacity as its bound.
				if (controlLoggerFailed || controlQueue.size() >= settings.queueCapacity()) {
					count(Counter.CONTROL_DROPPED, 1);
				}
				else {
					controlQueue.addLast(new ControlChange(
							Instant.now(), actor, target, previous, value));
					count(Counter.CONTROL_ACCEPTED, 1);
				}
				wake.signalAll();
			}
			return status();
		}
		finally {
			gate.unlock();
		}
	}

	/**
	 * Counts every cleared event and requires a gate hold.
	 */
	private void clear() {
		// Caller must hold the gate.
		count(Counter.CLEARED, queue.size());
		queue.clear();
	}

	/**
	 * Drops unlogged control changes and counts them.
	 */
	private void clearControls() {
		count(Counter.CONTROL_DROPPED, controlQueue.size());
		controlQueue.clear();
	}

	/**
	 * Writes a small, fixed number of controls per supervisor pass so event
	 * intake, disablement, and stop retain a bounded progress interval. A slow
	 * event drain can still delay a later control by that finite amount.
	 */
	private void logControlChanges() {
		// Handles at most batchSize changes per pass. The gate is held only to poll, so logging
		// runs unlocked.
		for (int i = 0; i < settings.batchSize(); i++) {
			final ControlChange change;
			gate.lock();
			try {
				if (state != State.RUNNING) {
					return;
				}
				if (controlLoggerFailed) {
					clearControls();
					return;
				}
				change = controlQueue.pollFirst();
			}
			finally {
				gate.unlock();
			}
			if (change == null) {
				return;
			}
			try {
				controlLog.accept(change);
				count(Counter.CONTROL_LOGGED, 1);
			}
			catch (RuntimeException ignored) {
				controlLoggerFailed = true;
				loggerFailed = true;
				count(Counter.CONTROL_LOGGER_FAILED, 1);
				count(Counter.CONTROL_DROPPED, 1);
			}
		}
	}

	/**
	 * Normalizes a bounded untrusted identity only for Java diagnostic text.
	 *
	 * <p><strong>Warning:</strong><br>
	 * The result can contain malformed fragments and must not drive an
	 * authorization decision.
	 */
	private static String controlPrincipal(String value) {
		if (value == null) {
			return "(unspecified)";
		}
		// At most 100 characters are kept. A 150-character input gives 100 characters plus
		// "[truncated]", which is 111 and fits the 112 capacity.
		var limit = Math.min(value.length(), 100);
		var result = new StringBuilder(112);
		for (int i = 0; i < limit; i++) {
			var c = value.charAt(i);
			// Control characters, line and paragraph separators, quotes and backslashes become
			// '?', so the value cannot break the quoted log field.
			result.append(Character.isISOControl(c) || c == '\u2028' || c == '\u2029'
					|| c == '"' || c == '\\' ? '?' : c);
		}
		if (value.length() > limit) {
			result.append("[truncated]");
		}
		// Empty input is reported the same way as null.
		return result.isEmpty() ? "(unspecified)" : result.toString();
	}

	private void count(Counter counter, long delta) {
		counters.addAndGet(counter.ordinal(), delta);
	}

	/**
	 * Reports whether the worker is running.
	 */
	@Override
	public boolean isRunning() {
		gate.lock();
		try {
			return state == State.RUNNING;
		}
		finally {
			gate.unlock();
		}
	}

	/**
	 * Uses the highest phase, so auditing starts last and stops first.
	 */
	@Override
	public int getPhase() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Indicates that shutdown terminally closes the sink.
	 */
	@Override
	public boolean isPauseable() {
		return false;
	}

	/**
	 * Clears the current enabled session before waiting for the bounded worker join.
	 */
	@Override
	public void stop() {
		close();
	}

	/**
	 * Invokes the callback even when the join or closing fails.
	 */
	@Override
	public void stop(Runnable callback) {
		try {
			close();
		}
		finally {
			callback.run();
		}
	}

	@Override
	public void close() {
		Thread observed;
		gate.lock();
		try {
			if (state == State.CLOSED) {
				return;
			}
			// Disable and drop queued work before waiting for the worker.
			state = State.STOPPING;
			enabled = false;
			generation++;
			clear();
			clearControls();
			wake.signalAll();
			observed = worker;
		}
		finally {
			gate.unlock();
		}
		// The worker is null if the repository never started. The current-thread check avoids
		// joining itself.
		if (observed != null && observed != Thread.currentThread()) {
			try {
				// Bounded wait. If it expires while a write is running, close still proceeds to
				// CLOSED.
				observed.join(settings.shutdownWait());
			}
			catch (InterruptedException e) {
				// The interrupt flag is restored and closing continues.
				Thread.currentThread().interrupt();
			}
		}
		gate.lock();
		try {
			// Closed is terminal regardless of how the worker ended.
			state = State.CLOSED;
		}
		finally {
			gate.unlock();
		}
	}
}
