package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import support.FileOps;

public final class ExecutorHolder extends FileOps {
	public static volatile ExecutorHolder instance;
	public final Object lock;
	public ExecutorService workers;

	// Kind 1 holds a plain lock object and keeps a worker pool in workers; any other kind holds a kind-1 instance.
	public ExecutorHolder(int kind) {
		super();
		switch (kind) {
			case 1:
				lock = new Object();
				workers = Executors.newFixedThreadPool(4,new WorkerThreadFactory());
				return;
			default:
				lock = new ExecutorHolder(1);
				return;
		}
	}
	public static ExecutorHolder getInstance() {
		if (instance != null) {
			return instance;
		}
		// The volatile read skips locking once set; rechecking under the class lock keeps racing
		// callers from building two instances.
		synchronized (ExecutorHolder.class) {
			if (instance == null) {
				instance = new ExecutorHolder(0);
			}
		}
		return instance;
	}
}
