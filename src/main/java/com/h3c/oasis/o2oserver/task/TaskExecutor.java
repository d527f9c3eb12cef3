/*
 * Runs submitted tasks on a pool of worker threads fed through one bounded shared queue. Callers
 * of execute or executeSync only offer tasks to that queue; a single daemon dispatcher thread
 * polls it, asks vote for a worker and hands the task to that worker's own queue. Core workers
 * start in the constructor, and flex workers are added on demand up to maxSize minus coreSize.
 * recycleThreads runs on each vote and after every empty 30 second poll; it drops idle flex
 * workers and replaces core workers stuck past the busy timeout. shutdownNow clears the running
 * flag, which makes vote throw and the dispatcher stop.
 */
package com.h3c.oasis.o2oserver.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务执行器
 *
 */
public class TaskExecutor {

	private Log log = LogFactory.getLog(TaskExecutor.class);

	// 空闲存活时间最少 10 秒
	private final static int minTimeout = 10;

	/**
	 * Guards every offer to taskQueue, so no single task can slip in between a batch's capacity
	 * check and its offers.
	 */
	private Object lock = new Object();

	/**
	 * Bounded shared queue; the dispatcher thread takes from it, and a full queue makes execute
	 * report busy.
	 */
	private BlockingQueue<Task> taskQueue;

	// 线程
	private List<TaskThread> coreThreads;
	/**
	 * Grown by vote on demand and shrunk by removeIdleFlex and checkTimeouts; a removed flex
	 * worker is not replaced there.
	 */
	private List<TaskThread> flexThreads;

	/**
	 * When true, vote first routes a task to a core worker already holding an equal task.
	 */
	private boolean affinity;

	private long idleTimeoutMs;
	/**
	 * Zero turns checkTimeouts off.
	 */
	private long busyTimeoutMs;

	private volatile boolean running = true;
	/**
	 * Round-robin cursor into coreThreads, moved by vote.
	 */
	private volatile AtomicInteger nextIndex = new AtomicInteger();
	/**
	 * Numbers the flex workers, 0, 1, 2 and so on, appended to their thread names.
	 */
	private int flexSeq;

	private int maxSize;
	private int coreSize;

	private String poolName;

	private Thread scheduler;

	private String name;

	/**
	 *
	 * @param queueCapacity    队列的容量
	 * @param maxSize    线程池的大小
	 * @param affinity   是否亲和性
	 * @param name       线程池名称
	 */
	public TaskExecutor(int queueCapacity, int maxSize, boolean affinity, String name) {
		// Core size equals maxSize here, so maxSize minus coreSize is zero and vote creates no
		// flex workers.
		this(queueCapacity, maxSize, maxSize, affinity, name);
	}

	public TaskExecutor(int queueCapacity, int maxSize, int coreSize, boolean affinity, String name) {
		// Uses the minimum idle time and an expire time of 0, which turns the busy timeout off.
		this(queueCapacity, maxSize, coreSize, minTimeout, 0, affinity, name);
	}

	public TaskExecutor(int queueCapacity, int maxSize, int coreSize, String name) {
		this(queueCapacity, maxSize, coreSize, minTimeout, 0, false, name);
	}

	public TaskExecutor(int queueCapacity, int maxSize, int coreSize, int idleSec, boolean affinity, String name) {
		this(queueCapacity, maxSize, coreSize, idleSec, 0, affinity, name);
	}

	public TaskExecutor(int queueCapacity, int maxSize, int coreSize, int idleSec, int expireSec, String name) {
		this(queueCapacity, maxSize, coreSize, idleSec, expireSec, false, name);
	}

	public TaskExecutor(int queueCapacity, int maxSize, int coreSize, int idleSec, int expireSec, boolean affinity, String name) {

		// 创建蓄水池
		this.maxSize = maxSize;
		this.coreSize = coreSize;
		this.taskQueue = new LinkedBlockingQueue<Task>(queueCapacity);
		this.coreThreads = new LinkedList<TaskThread>();
		this.flexThreads = new LinkedList<TaskThread>();

		// Idle time is clamped to at least minTimeout, e.g. 5 seconds becomes 10 and idleTimeoutMs
		// 10000.
		idleSec = idleSec < minTimeout ? minTimeout : idleSec;
		this.idleTimeoutMs = idleSec * 1000;

		// A negative expire time becomes 0, leaving busyTimeoutMs at 0 so checkTimeouts returns at
		// once.
		expireSec = expireSec < 0 ? 0 : expireSec;
		this.busyTimeoutMs = expireSec * 1000;

		this.affinity = affinity;
		// With affinity every thread is a core thread, so no flex threads are ever created.
		if (affinity) {
			coreSize = maxSize;
			this.coreSize = maxSize;
		}
		this.name = name;
		poolName = name + "-Pool-";

		// 先把核心线程加入到线程池中
		for (int i = 0; i < coreSize; i++) {
			TaskThread t = new TaskThread(poolName, i);
			coreThreads.add(t);
			t.start();
		}

		// The dispatcher starts only after all core workers are in coreThreads, so its first vote
		// sees the whole core list.
		scheduler = new DispatchThread(name);
		scheduler.start();

	}

	public void shutdownNow() {

		// Cleared first so that vote throws IllegalStateException and the dispatcher loop exits
		// instead of handing out more tasks.
		running = false;

		// The interrupt wakes the dispatcher from its 30 second poll or its one second retry
		// sleep, after which it sees running false.
		try {
			if (!scheduler.isInterrupted()) {
				scheduler.interrupt();
			}
		} catch (Exception e) {}

		// Each worker is stopped and interrupted; tasks still waiting in taskQueue are not handed
		// out.
		for (TaskThread thread : coreThreads) {
			thread.shutdown();
		}

		for (TaskThread thread : flexThreads) {
			thread.shutdown();
		}
	}

	public BatchResult execute(Task task) {

		// Success is reported as soon as the task is queued; the index stays 0.
		BatchResult batchResult = new BatchResult(true, 0);

		// offer never blocks; when the bounded queue is full the task is rejected at once and its
		// command's doBusy is called. It is offered under the batch lock, so it cannot take the
		// room a batch has just checked.
		boolean queued;
		synchronized (lock) {
			queued = taskQueue.offer(task);
		}
		if (!queued) {
			log.warn(String.format("%s queue full, size = %s, %s", name, taskQueue.size(), task));
			task.getCommand().newCommand().doBusy(task);
			batchResult.setSuccess(false);
			return batchResult;
		}

		return batchResult;
	}

	public BatchResult execute(List<Task> tasks) {

		// A null or empty list is reported as failure without touching the queue.
		if (tasks == null || tasks.size() == 0) {
			return new BatchResult(false, 0);
		}

		// Only the first task's command is checked; TaskFactory.createAsyncTasks gives every task
		// it builds the same AsyncBatchCommand.
		TaskCommand<Task> command = tasks.get(0).getCommand();
		if (!(command instanceof AsyncBatchCommand)) {
			throw new IllegalArgumentException("must implement AsyncBatchCommand interface.");
		}

		BatchResult batchResult = enqueueBatch(tasks, command, false);

		// All or nothing: a rejected batch has none of its tasks queued, so every task gets
		// doBusy.
		if (!batchResult.isSuccess()) {
			for (Task task : tasks) {
				log.warn(String.format("%s queue full, size = %s, %s", name, taskQueue.size(), task));
				task.getCommand().newCommand().doBusy(task);
			}
		}

		return batchResult;
	}

	public BatchResult executeSync(List<Task> tasks) {

		if (tasks == null || tasks.size() == 0) {
			return new BatchResult(false, 0);
		}

		TaskCommand<Task> command = tasks.get(0).getCommand();
		if (!(command instanceof SyncBatchCommand)) {
			throw new IllegalArgumentException("must implement SyncBatchCommand interface.");
		}

		// Passing sync true makes enqueueBatch block in the command's await after queuing.
		BatchResult batchResult = enqueueBatch(tasks, command, true);

		if (!batchResult.isSuccess()) {
			for (Task task : tasks) {
				log.warn(String.format("%s queue full, size = %s, %s", name, taskQueue.size(), task));
				task.getCommand().newCommand().doBusy(task);
			}
		}

		return batchResult;
	}

	private BatchResult enqueueBatch(List<Task> tasks, TaskCommand<Task> command, boolean sync) {
		BatchResult batchResult = new BatchResult(false, 0);
		// The capacity check and the offers are held under one lock, which single execute calls
		// take too, so nothing else can fill the queue halfway through a batch.
		synchronized (lock) {
			// Example: 3 free slots and a batch of 5 fail with nothing queued; with 5 free slots
			// every offer succeeds, because the lock keeps other offers out.
			if (taskQueue.remainingCapacity() < tasks.size()) {
				return batchResult;
			}
			for (Task task : tasks) {
				taskQueue.offer(task);
			}
		}

		batchResult.setSuccess(true);
		// Index is size minus one, e.g. a batch of 5 reports 4.
		batchResult.setIndex(tasks.size() - 1);

		// The wait happens after the lock is released, so other callers and the dispatcher keep
		// using the queue while this caller blocks.
		if (sync && command instanceof SyncBatchCommand) {
			((SyncBatchCommand) command).await();
		}

		return batchResult;
	}

	/**
	 * Called by the dispatcher thread. Returns a worker for the task, or null when every worker is
	 * busy and no more flex workers may be made; in that case the dispatcher sleeps a second and
	 * asks again.
	 */
	protected TaskThread vote(Task task) {

		if (!running) {
			throw new IllegalStateException("waiting to quit.");
		}

		// Recycling first keeps removed or replaced workers out of the choice below.
		recycleThreads();

		if (affinity) {
			TaskThread tt = null;
			for (TaskThread thread : coreThreads) {
				if (thread.hasTask(task)) {
					tt = thread;
					break;
				}
			}

			if (tt != null) {
				log.debug("find existed core " + tt.getName() + ", " + task);
				return tt;
			}
		}

		// Round-robin over core threads; the index wraps to 0 once it passes the list size. With
		// no core threads the task goes to a flex thread.
		if (!coreThreads.isEmpty()) {
			if (nextIndex.get() >= coreThreads.size()) {
				nextIndex.set(0);
			}

			TaskThread thread = coreThreads.get(nextIndex.getAndIncrement());
			if (thread.isAvailable()) {
				log.debug("find core " + thread.getName() + ", " + task);
				return thread;
			}
		}

		// When the round-robin pick is busy, the core list is scanned from the start, and
		// nextIndex ends one past the thread found. With 3 core threads where 0 and 1 are busy and
		// 2 is free, it ends at 3 and the next vote wraps to 0.
		nextIndex.set(0); // nextIndex 从 0 开始访问，不停访问

		for (TaskThread t : coreThreads) {
			nextIndex.getAndIncrement();
			if (t.isAvailable()) {
				log.debug("find core 2 " + t.getName() + ", " + task);
				return t;
			}
		}

		// 如果能找到空闲线程，则使用找到的空闲线程执行该任务
		for (TaskThread t : flexThreads) {
			if (t.isAvailable()) {
				log.debug("find idle " + t.getName() + ", " + task);
				return t;
			}
		}

		// With affinity, or when coreSize equals maxSize, this limit is zero.
		if (flexThreads.size() < maxSize - coreSize) {

			String name = poolName + "Flex";

			TaskThread t = new TaskThread(name, nextFlexSeq(), idleTimeoutMs == 0);
			t.start();

			flexThreads.add(t);

			if (log.isDebugEnabled()) {
				log.debug("add flex, " + t.getName() + ", " + task);
			}
			return t;

		} else {
			if (log.isTraceEnabled()) {
				log.trace("vote null, " + task);
			}
			return null;
		}
	}

	private synchronized int nextFlexSeq() {
		return flexSeq++;
	}

	private void recycleThreads() {
		removeIdleFlex();
		checkTimeouts();
	}

	private void checkTimeouts() {

		if (busyTimeoutMs == 0) {
			return;
		}

		// Replacements are collected and added after the loop, because adding to coreThreads while
		// its iterator is live would throw ConcurrentModificationException.
		List<TaskThread> newThread = new ArrayList<TaskThread>();

		Iterator<TaskThread> thItr = coreThreads.iterator();
		while (thItr.hasNext()) {
			TaskThread thread = thItr.next();
			if (thread == null || !thread.isTimedOut(busyTimeoutMs)) {
				continue;
			}

			if (log.isDebugEnabled()) {
				log.debug("remove timeout, " + thread.getName());
			}
			thItr.remove();
			thread.shutdown();

			// The replacement takes the stuck worker's name, so core thread names stay the same
			// across replacements.
			TaskThread t = new TaskThread(poolName, 0);
			t.setName(thread.getName());
			t.start();

			newThread.add(t);
		}

		for (TaskThread thread : newThread) {
			coreThreads.add(thread);

			if (log.isDebugEnabled()) {
				log.debug("add new, " + thread.getName());
			}
		}

		// Timed-out flex workers are only removed here; vote creates new ones when they are
		// needed.
		thItr = flexThreads.iterator();
		while (thItr.hasNext()) {
			TaskThread thread = thItr.next();
			if (thread == null || !thread.isTimedOut(busyTimeoutMs)) {
				continue;
			}

			if (log.isDebugEnabled()) {
				log.debug("remove timeout 2, " + thread.getName());
			}
			thItr.remove();
			thread.shutdown();
		}
	}

	private void removeIdleFlex() {
		if (flexThreads.isEmpty()) {
			return;
		}

		Iterator<TaskThread> thItr = flexThreads.iterator();
		while (thItr.hasNext()) {
			TaskThread thread = thItr.next();
			// isIdleFor is also true for a stopped worker, so workers that ended by themselves are
			// removed here too.
			if (thread == null || !thread.isIdleFor(idleTimeoutMs)) {
				continue;
			}

			if (log.isDebugEnabled()) {
				log.debug("remove idle thread, " + thread.getName());
			}
			thItr.remove();
			thread.shutdown();
		}
	}

	private class DispatchThread extends Thread {
		public DispatchThread(String name) {
			setName(name + "-Pool-ScheduledThread");
			setDaemon(true); // 守护线程
		}

		@Override
		public void run() {
			if (log.isTraceEnabled()) {
				log.trace("dispatchThread  run");
			}

			Task task = null;
			while (running) {
				try {

					// The 30 second timeout lets recycleThreads trim idle workers even while no
					// tasks arrive.
					task = taskQueue.poll(30, TimeUnit.SECONDS);
					if (task == null) {
						recycleThreads();
						continue;
					}

					TaskThread tt = null;
					// A null vote keeps this task and retries once a second; meanwhile taskQueue
					// fills up and execute starts rejecting.
					while ((tt = vote(task)) == null) {
						sleep(1000);
					}

					if (log.isTraceEnabled()) {
						log.trace("vote " + task.getCommand() + ", " + tt.getName());
					}
					tt.enqueue(task);
					task = null;

				} catch (IllegalStateException e) {
					// vote throws IllegalStateException once running is false, and catching it
					// here ends the loop.
					log.debug("running = " + running, e);
					break;
				} catch (InterruptedException e) {
					// An interrupt, such as the one shutdownNow sends, only returns to the loop
					// test, which then sees running false.
					log.trace("interrupted, ", e);

				} catch (Exception e) {
					log.warn("running = " + running, e);
				}
			}
			log.debug("thread  quit");
		}
	}

}
