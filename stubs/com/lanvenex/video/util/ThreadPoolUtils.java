/*
 * Stand-in for the TV app's thread pools, which no registry serves: IO work runs on a shared
 * cached pool.
 */
package com.lanvenex.video.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {
	private static final ExecutorService sIoExecutor = Executors.newCachedThreadPool();

	public static void execIo(Runnable task) {
		sIoExecutor.execute(task);
	}
}
