package fi.selmerex.android.service.work;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted work on a fixed pool of background threads. Callers hop back to the UI thread
 * themselves. It must be set up with init() before getInstance() is used.
 */
public class WorkService {

	/**
	 * Set only by init(); until then getInstance() throws instead of returning null.
	 */
	private static WorkService instance;

	private final ExecutorService pool;

	private WorkService(int threadCount) {
		// The pool size is fixed for the life of the instance; threadCount must be positive or
		// Executors throws IllegalArgumentException.
		pool = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * A second call keeps the existing pool, so work already posted and objects holding the
	 * instance are unaffected.
	 */
	public static synchronized void init(int threadCount) {
		if(instance == null) {
			instance = new WorkService(threadCount);
		}
	}

	public static synchronized WorkService getInstance() {
		if(instance == null) {
			throw new IllegalStateException("WorkService not yet initialized");
		}
		return instance;
	}

	/**
	 * Runs r asynchronously; no order between posts is guaranteed.
	 */
	public void postWork(Runnable r) {
		pool.execute(r);
	}
}
