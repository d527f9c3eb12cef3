/*
 * Pairs a success flag with an index; the setters are package-private, so only this package can
 * change them after construction.
 */
package com.h3c.oasis.o2oserver.task;

import org.apache.commons.lang.builder.ToStringBuilder;

public class BatchResult {
	private int index;
	private boolean success;
	public BatchResult(boolean success, int index) {
		this.success = success;
		this.index = index;
	}

	void setIndex(int index) {
		this.index = index;
	}

	void setSuccess(boolean success) {
		this.success = success;
	}

	public int getIndex() {
		return index;
	}

	public boolean isSuccess() {
		return success;
	}
	
	@Override
	public String toString() {
		// Reflection builds the text from the index and success fields.
		return ToStringBuilder.reflectionToString(this);
	}
}
