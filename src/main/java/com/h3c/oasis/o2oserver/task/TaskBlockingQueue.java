/*
 * Unbounded FIFO queue guarded by the object's own monitor: offer appends and wakes every waiter,
 * and take blocks until an element is present.
 */
package com.h3c.oasis.o2oserver.task;

import java.util.LinkedList;

/**
 * 任务线程的无界阻塞队列（先进先出）。take 在出队的同一把锁内调用 stateOnDequeue，且 contains
 * 在下一次 take 之前仍能找到刚交出的元素，所以任务不会出现既不在队列中、又不在运行的中间状态。
 */
class TaskBlockingQueue<E> {
    private final LinkedList<E> list = new LinkedList<E>();

    /**
     * 最近一次 take 交出的元素
     */
    private E taken;

    synchronized boolean offer(E e) {
        list.add(e);
        notifyAll();
        return true;
    }

    /**
     * 等待下一个元素；current 是调用线程刚执行完的元素，不影响取出顺序
     */
    synchronized E take(E current) throws InterruptedException {
        // A loop rather than an if, because notifyAll can wake more takers than there are
        // elements, and each must recheck.
        while (list.isEmpty()) {
            wait();
        }
        E e = list.removeFirst();
        if (e instanceof TaskStateIf) {
            ((TaskStateIf) e).stateOnDequeue();
        }
        taken = e;
        return e;
    }

    synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    synchronized int size() {
        return list.size();
    }

    synchronized boolean contains(Object o) {
        // A null argument is only looked for in the list and is never matched against taken.
        return list.contains(o) || (o != null && o.equals(taken));
    }

    @Override
    public synchronized String toString() {
        return list.toString();
    }
}
