package net.jalrotra.nandaiuy.omno;

/**
 * Lets one thread ask a running task, on another thread, to stop early.
 */
public interface CancellationToken {
	/**
	 * Only asks the task to stop. The task stops at its next isCancelled check, so work may go on
	 * briefly.
	 */
	void cancel();

	boolean isCancelled();
}
