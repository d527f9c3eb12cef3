/*
 * Wraps a value with a deadline on the System.nanoTime clock so it can be held by a Delayed-based
 * container and released once due. The constructor fixes the deadline as the current nanoTime plus
 * the timeout, and getDelay reports the time left against it. Items order by deadline, with a
 * global sequence number breaking ties. Equality and hashing look only at the wrapped data, not at
 * the deadline.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class DelayedItem<T> implements Delayed {
    /**
     * Shared by every instance, so each item gets a distinct, increasing sequence number in
     * creation order for tie-breaking.
     */
    private static final AtomicLong sequencer = new AtomicLong(0);
    
    private T data;
    /**
     * Absolute deadline in System.nanoTime units, not wall-clock time.
     */
    private Long nanoRunTime;
    private final long sequence;
    private Date createTime;
    private long timeout;
    
    public DelayedItem(T data, int timeoutSeconds) {
        this.data = data;
        // For example, 60 seconds becomes 60,000,000,000 ns; a negative timeoutSeconds puts the
        // deadline in the past, so the item is due at once.
        long timeout = TimeUnit.NANOSECONDS.convert(timeoutSeconds, TimeUnit.SECONDS);
        this.nanoRunTime = this.nanoTime() + timeout;
        this.sequence = sequencer.getAndIncrement();
        this.createTime = new Date();
        // Kept in seconds and read only by toString.
        this.timeout = timeoutSeconds;
    }
    
    public DelayedItem(T data) {
        // Default timeout of 60 seconds.
        this(data, 60);
    }
    
    private final long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Earlier run time sorts first; on a tie the lower sequence wins, so two distinct DelayedItem
     * objects never compare equal.
     */
    public int compareDelay(Delayed other) {
        if (other == this) // compare zero ONLY if same object
            return 0;
        if (other instanceof DelayedItem) {
            DelayedItem<?> x = (DelayedItem<?>) other;
            long diff = nanoRunTime - x.nanoRunTime;
            if (diff < 0)
                return -1;
            else if (diff > 0)
                return 1;
            else if (sequence < x.sequence)
                return -1;
            else
                return 1;
        }
        // For other Delayed types there is no sequence to compare, so equal remaining delays
        // return 0.
        long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
        return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Positive while waiting and zero or negative once due; converting truncates, so 1.5 s
        // left, asked in SECONDS, gives 1.
        return unit.convert(nanoRunTime - nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Built from data alone, matching equals.
        result = prime * result + ((data == null) ? 0 : data.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DelayedItem<?> other = (DelayedItem<?>) obj;
        if (data == null) {
            if (other.data != null)
                return false;
        } else if (!data.equals(other.data))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // A new formatter on each call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = fm.format(createTime);
        return "createTime: " + time + ", timeout: " + timeout +", nanoRunTime: " + nanoRunTime + ", data: " + data;
    }

    public T getData() {
        return data;
    }

    @Override
    public int compareTo(Delayed other) {
        return compareDelay(other);
    }
}
