/*
 * Checks ThreadPool built from a name, two counts and an idle time. Work queued to a pool whose
 * second count is below its first still all runs, in submission order. stop ends a task looping on
 * sleep, and its worker is a daemon whose name starts with the pool name. A worker on a pool with
 * a zero first count ends by itself once idle.
 */
package jalbevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ThreadPoolTest
{
	@Test
	public void runsWorkInOrderEvenWhenMaxIsBelowMin() throws Exception
	{
		ThreadPool pool = new ThreadPool("ordered", 2, 1, 1000L);
		final List done = new ArrayList();
		for (int i = 0; i < 20; i++)
		{
			final Integer n = new Integer(i);
			pool.addWork(new Runnable() {
				public void run() {
					// Each task appends under the list's lock and wakes the waiting test thread.
					synchronized (done) { done.add(n); done.notifyAll(); }
				}
			});
		}
		synchronized (done)
		{
			// Waits for up to about five seconds for all twenty tasks.
			for (int i = 0; i < 50 && done.size() < 20; i++)
				done.wait(100);
		}
		for (int i = 0; i < 20; i++)
			assertEquals(new Integer(i), done.get(i));
		pool.stop();
	}

	@Test
	public void stopEndsALoopingTaskAndItsDaemonWorker() throws Exception
	{
		ThreadPool pool = new ThreadPool("looping", 1, 1, 1000L);
		final Thread[] worker = new Thread[1];
		pool.addWork(new Runnable() {
			public void run() {
				worker[0] = Thread.currentThread();
				// The loop returns only on InterruptedException, so the worker ending after stop
				// shows that stop interrupts running work.
				try { while (true) Thread.sleep(50); } catch (InterruptedException e) { }
			}
		});
		// Gives the worker time to start and record itself.
		Thread.sleep(200);
		assertTrue(worker[0].isDaemon());
		assertTrue(worker[0].getName().startsWith("looping"));
		pool.stop();
		worker[0].join(2000);
		assertFalse(worker[0].isAlive());
	}

	@Test
	public void sparedWorkersEndAfterIdling() throws Exception
	{
		ThreadPool pool = new ThreadPool("idle", 0, 2, 100L);
		final Thread[] worker = new Thread[1];
		pool.addWork(new Runnable() {
			public void run() { worker[0] = Thread.currentThread(); }
		});
		// Longer than the 100 ms this pool was given, after which the worker should have ended on
		// its own; join then waits at most two more seconds.
		Thread.sleep(200);
		worker[0].join(2000);
		assertFalse(worker[0].isAlive());
	}
}
