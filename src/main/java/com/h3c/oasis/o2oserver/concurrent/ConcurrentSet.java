/*
 * A thread-safe Set backed by a ConcurrentHashMap whose keys are the elements and whose values are
 * always Boolean.TRUE. Each operation is handed to the map or its key-set view. Like the map, it
 * rejects null elements, and its iterator is weakly consistent, so it can run while other threads
 * change the set.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentSet<E> implements Serializable, Cloneable, Set<E> {
	private static final long serialVersionUID = -6165624530317243929L;
	private ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

	@Override
	public boolean add(E e) {
		// One atomic step, so of two threads adding the same element only one gets true back.
		return map.putIfAbsent(e, Boolean.TRUE) == null;
	}

	/**
	 * The |= does not short-circuit, so every element is added even after one returns true. The
	 * result is true if any element was new.
	 */
	public boolean addAll(Collection<? extends E> c) {
		boolean modified = false;
		for (E e : c)
			modified |= add(e);
		return modified;
	}

	public void clear() {
		map.clear();
	}

	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	public boolean containsAll(Collection<?> c) {
		return map.keySet().containsAll(c);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	/**
	 * Values are always Boolean.TRUE, so this removes any element that is present.
	 */
	public boolean remove(Object o) {
		return map.remove(o, Boolean.TRUE);
	}

	public boolean removeAll(Collection<?> c) {
		return map.keySet().removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return map.keySet().retainAll(c);
	}

	public int size() {
		return map.size();
	}

	public Object[] toArray() {
		return map.keySet().toArray();
	}

	public <T> T[] toArray(T[] a) {
		return map.keySet().toArray(a);
	}

	/**
	 * The new set gets its own copy of the map, so later adds or removes on either set do not show
	 * in the other; the elements themselves are shared.
	 */
	public Object clone() {
		ConcurrentSet<E> newSet = new ConcurrentSet<E>();
		newSet.map = new ConcurrentHashMap<E, Boolean>(map);
		return newSet;
	}
}
