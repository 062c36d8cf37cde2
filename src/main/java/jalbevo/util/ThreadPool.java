package jalbevo.util;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A pool of named daemon worker threads that run queued work in the order it was added. Workers
 * are started as work arrives, up to max (at least one); workers above min end after idleMillis
 * without work. stop() drops the queued work and interrupts the workers.
 */
public class ThreadPool
{
	private String name;
	private int min;
	private int max;
	private long idleMillis;
	private LinkedList queue = new LinkedList();
	private ArrayList workers = new ArrayList();
	private int idle = 0;
	private int started = 0;
	private boolean stopped = false;

	public ThreadPool(String name, int min, int max, long idleMillis)
	{
		this.name = name;
		// max is at least 1 and min is at most max, so a pool made with max 0 still runs work.
		this.max = Math.max(1, max);
		this.min = Math.min(min, this.max);
		this.idleMillis = idleMillis;
	}

	public synchronized void addWork(Runnable work)
	{
		if (stopped)
			return;
		queue.addLast(work);
		// A new worker is started only when there is more queued work than idle workers to take
		// it, and the pool is below max.
		if (queue.size() > idle && workers.size() < max)
		{
			Thread worker = new Thread(new Worker(), name + "-" + (++started));
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
		}
		// Wakes one idle worker for the new item.
		notify();
	}

	public void stop()
	{
		// The threads are interrupted outside the lock, so workers finishing work are not blocked
		// on the pool while this runs.
		Object[] running;
		synchronized (this)
		{
			stopped = true;
			queue.clear();
			running = workers.toArray();
			notifyAll();
		}
		for (int i = 0; i < running.length; i++)
			((Thread)running[i]).interrupt();
	}

	/**
	 * Returns the next work for the calling worker, or null when the worker is to end.
	 */
	private synchronized Runnable nextWork()
	{
		// The idle deadline is set once per call, so spurious wakeups do not extend it.
		long deadline = System.currentTimeMillis() + idleMillis;
		while (queue.isEmpty() && !stopped)
		{
			boolean spare = workers.size() > min;
			long wait = deadline - System.currentTimeMillis();
			// Only workers above min time out. A worker at or below min waits with no limit
			// (wait(0)).
			if (spare && wait <= 0)
				break;
			idle++;
			try
			{
				// An interrupt only wakes the worker. stop() has already set stopped, so the loop
				// then exits.
				wait(spare ? wait : 0L);
			}
			catch (InterruptedException e)
			{
			}
			finally
			{
				idle--;
			}
		}
		// A worker that returns null has already been removed from workers, so size() counts only
		// live workers.
		if (stopped || queue.isEmpty())
		{
			workers.remove(Thread.currentThread());
			return null;
		}
		return (Runnable)queue.removeFirst();
	}

	private class Worker implements Runnable
	{
		public void run()
		{
			Runnable work;
			while ((work = nextWork()) != null)
			{
				try
				{
					work.run();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
