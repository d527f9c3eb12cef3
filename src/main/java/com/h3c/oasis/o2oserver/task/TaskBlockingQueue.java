package com.h3c.oasis.o2oserver.task;

import java.util.LinkedList;

/**
 * 任务线程的无界阻塞队列（先进先出）。take 在出队的同一把锁内调用 stateOnDequeue，
 * 所以任务不会出现既不在队列中、又不在运行的中间状态。
 */
class TaskBlockingQueue<E> {
    private final LinkedList<E> list = new LinkedList<E>();

    synchronized boolean offer(E e) {
        list.add(e);
        notifyAll();
        return true;
    }

    /**
     * 等待下一个元素；current 是调用线程刚执行完的元素，不影响取出顺序
     */
    synchronized E take(E current) throws InterruptedException {
        while (list.isEmpty()) {
            wait();
        }
        E e = list.removeFirst();
        if (e instanceof TaskStateIf) {
            ((TaskStateIf) e).stateOnDequeue();
        }
        return e;
    }

    synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    synchronized int size() {
        return list.size();
    }

    synchronized boolean contains(Object o) {
        return list.contains(o);
    }

    @Override
    public synchronized String toString() {
        return list.toString();
    }
}
