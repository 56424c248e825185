package net.jalrotra.nandaiuy.omno;

/**
 * A CancellationToken held in a volatile flag.
 */
public class SimpleCancellationToken implements CancellationToken {
	/**
	 * volatile, so a cancel from one thread is seen by a worker polling on another. Once set, it
	 * is never cleared.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
