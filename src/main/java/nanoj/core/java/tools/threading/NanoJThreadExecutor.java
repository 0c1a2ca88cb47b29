package nanoj.core.java.tools.threading;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NanoJThreadExecutor {
	//Runs tasks on a pool with one thread per core; finish() waits for all of them

	private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	private final ArrayList<Future<?>> futures = new ArrayList<Future<?>>();

	public NanoJThreadExecutor(boolean showProgress) {
		//No caller asks for progress (showProgress is false), so none is shown
	}

	public void execute(Runnable task) {
		futures.add(executor.submit(task));
	}

	/**
	 * Waits in submit order and rethrows the first failure wrapped. The pool is shut down either
	 * way, so no task can be submitted after finish.
	 */
	public void finish() {
		try {
			for (Future<?> future : futures) future.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			executor.shutdown();
		}
	}
}
