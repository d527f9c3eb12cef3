/*
 * A map whose entries expire. Each put stores the value in store and queues a key/value pair with
 * a delay in expiryQueue. The cleaner daemon thread takes pairs as they expire, hands each to the
 * optional listener, then removes the key only if it still maps to that value. put and remove also
 * try to take the stale pair out of expiryQueue, so that a replaced or removed value is not
 * reported later.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 可设置发布消息的ConcurrentHashMap
 *
 */
public class DelayedConcurrentMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 2885242748529882033L;
	private static final Log log = LogFactory.getLog(DelayedConcurrentMap.class);
	/**
	 * Holds the live mappings; entrySet exposes it directly, so the methods inherited from
	 * AbstractMap read and write it as well.
	 */
	private ConcurrentMap<K, V> store = new ConcurrentHashMap<K, V>();
	private DelayQueue<DelayedItem<DelayedPair<K, V>>> expiryQueue = new DelayQueue<DelayedItem<DelayedPair<K, V>>>();
	private DelayedCommand<DelayedPair<K, V>> listener;
	/**
	 * Started by the no-argument constructor, which the listener constructor calls first.
	 */
	private Thread cleaner = new CleanerThread();

	public DelayedConcurrentMap() {
		cleaner.start();
	}

	public DelayedConcurrentMap(DelayedCommand<DelayedPair<K, V>> listener) {
		this();
		this.listener = listener;
	}

	private void evictExpired() {
		try {
			// The loop ends only when take is interrupted.
			while (true) {
				DelayedItem<DelayedPair<K, V>> item = expiryQueue.take();
				if (item == null) {
					continue;
				}
				DelayedPair<K, V> dp = item.getData();
				if (listener != null) {
					// A failing listener is logged, so the cleaner goes on with later entries.
					try {
						listener.doDelayed(dp);
					} catch (RuntimeException e) {
						log.warn("doDelayed failed, " + dp.getKey(), e);
					}
				}
				// The two-argument remove keeps a newer value. For example, after put("a","aaa")
				// then put("a","a111"), an expiring ("a","aaa") pair does not drop "a111". The
				// listener runs before this, while the entry is still in store.
				store.remove(dp.getKey(), dp.getValue());
			}
		} catch (InterruptedException e) {
		}
	}

	public V put(K key, V value, int expiryTimeInSeconds) {
		V existingValue = store.put(key, value);
		if (existingValue != null) {
			// DelayQueue.remove drops one element equal to temp, so finding the old pair depends
			// on DelayedItem's equality, since temp carries the new delay.
			DelayedItem<DelayedPair<K, V>> temp = new DelayedItem<DelayedPair<K, V>>(new DelayedPair<K, V>(key,
					existingValue), expiryTimeInSeconds);
			expiryQueue.remove(temp);
		}
		DelayedItem<DelayedPair<K, V>> item = new DelayedItem<DelayedPair<K, V>>(new DelayedPair<K, V>(key, value),
				expiryTimeInSeconds);
		expiryQueue.put(item);
		return existingValue;
	}

	@Override
	public V put(K k, V v) {
		// A plain put always passes 60 as expiryTimeInSeconds.
		return put(k, v, 60);
	}

	@Override
	public V get(Object k) {
		return store.get(k);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object k) {
		// AbstractMap.remove scans entrySet and removes through its iterator, so the entry leaves
		// store. The queued pair is then matched by equality, with 0 as its delay.
		V v = super.remove(k);
		if (v != null) {
			DelayedItem<DelayedPair<K, V>> temp = new DelayedItem<DelayedPair<K, V>>(new DelayedPair<K, V>(
					(K) k, v), 0);
			expiryQueue.remove(temp);
		}
		return v;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return store.entrySet();
	}

	private class CleanerThread extends Thread {
		CleanerThread() {
			this.setDaemon(true);
			this.setName("DelayedConcurrentMapThread-" + this.getId());
		}

		public void run() {
			evictExpired();
		}
	}

	/**
	 * for test
	 */
	@SneakyThrows
	public static void main(String args[])  {
		final CountDownLatch latch = new CountDownLatch(1);
		final DateFormat format = DateFormat.getTimeInstance();

		DelayedCommand<DelayedPair<String, String>> command = new DelayedCommand<DelayedPair<String, String>>() {
			public void printData(DelayedPair<String, String> s) {
				System.out.println(format.format(new Date()) + " do:" + s.getValue());
				latch.countDown();
			}

			@Override
			public void doDelayed(DelayedPair<String, String> ins) {
				printData(ins);
			}
		};

		System.out.println(format.format(new Date()) + " map init ...");
		DelayedConcurrentMap<String, String> queue = new DelayedConcurrentMap<String, String>(command);

		// Putting "a" twice exercises replacement; main ends after the first listener call counts
		// down the latch.
		queue.put("a", "aaa", 10);
		queue.put("a", "a111", 10);

		latch.await();

		System.out.println(format.format(new Date()) + " map quit ...");
	}
}
