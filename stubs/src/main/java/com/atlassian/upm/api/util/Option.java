// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/** Stand-in for the host's Option (the issue-tracker host is served by no registry): a value or none. */
public abstract class Option<T> {

	private static final Option<Object> NONE = new Option<Object>(null) {
	};

	private final T value;

	private Option(T value) {
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> none() {
		return (Option<T>) NONE;
	}

	public static <T> Option<T> some(T value) {
		if (value == null) {
			throw new IllegalArgumentException("some(null)");
		}
		return new Option<T>(value) {
		};
	}

	public boolean isDefined() {
		return this != NONE;
	}

	/** The value; none has no value. */
	public T get() {
		if (!isDefined()) {
			throw new NoSuchElementException("none");
		}
		return value;
	}
}
