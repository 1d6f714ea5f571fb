/*
 * Generic mutable pair with a getter and a setter for each half. Both halves start null and are
 * never checked.
 */
package com.zalviria.synapse.bean;

/**
 * A key with one value.
 */
public class KeyValueBean<K, V> {

	private K key;
	private V value;

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}
}
