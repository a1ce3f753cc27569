package com.bosch.ebike.app.nyon.sync.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Executes sync tasks.
 */
public class SyncTaskRunner implements Runnable {

	private List<SyncTask> tasks = new ArrayList<SyncTask>();

	/**
	 * Runs all added tasks sequentially. If one of them fails, no further tasks are executed.
	 */
	@Override
	public void run() {
		// Tasks run in insertion order; a FAILURE status stops the loop, so later tasks are
		// skipped, not retried.
		Iterator<SyncTask> iterator = tasks.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().sync() == SyncTask.SyncResult.FAILURE) {
				break;
			}
		}
	}

	/**
	 * Add task(s) to be run.
	 * 
	 * @param tasksToAdd
	 *            the tasks
	 */
	public void addTasks(SyncTask... tasksToAdd) {
		// Appends in argument order; tasks added while run() iterates would break the iterator.
		tasks.addAll(Arrays.asList(tasksToAdd));
	}

}
