/*
 * Final key and value pair whose equals and hashCode both use the two fields, so it behaves as a
 * set element or map key.
 */
package com.h3c.oasis.o2oserver.concurrent;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * DelayedConcurrentMap 中到期项携带的键和值；键和值都相等的两项相等
 */
public class DelayedPair<K, V> {
	private final K key;
	private final V value;

	public DelayedPair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields equals compares, so equal pairs get equal hashes; null
		// key or value is accepted.
		return new HashCodeBuilder().append(key).append(value).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DelayedPair)) {
			return false;
		}
		DelayedPair<?, ?> other = (DelayedPair<?, ?>) obj;
		return new EqualsBuilder().append(key, other.key).append(value, other.value).isEquals();
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
