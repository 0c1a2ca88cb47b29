package nanoj.core.java.tools.threading;

import ij.IJ;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NanoJThreadExecutor {
	//Runs tasks on a pool with one thread per core; finish() waits for all of them

	private final boolean showProgress;
	private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	private final ArrayList<Future<?>> futures = new ArrayList<Future<?>>();

	public NanoJThreadExecutor(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public void execute(Runnable task) {
		futures.add(executor.submit(task));
	}

	public void finish() {
		try {
			for (int i = 0; i < futures.size(); i++){
				futures.get(i).get();
				if (showProgress) IJ.showProgress(i+1, futures.size());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			executor.shutdown();
		}
	}
}
