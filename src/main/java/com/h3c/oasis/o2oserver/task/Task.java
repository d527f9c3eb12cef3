/*
 * Holds a named unit of work: its data and the command that acts on it. A volatile state starts as
 * waiting, becomes running on dequeue and becomes end through setEnd. Equality and hashing look
 * only at the data's mark, so tasks with different names or commands but the same mark count as
 * duplicates.
 */
package com.h3c.oasis.o2oserver.task;

public class Task implements TaskStateIf {
	public static final int STATE_WAITING = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_END = 2;

	private String name;

	private TaskData data;

	private TaskCommand<Task> command;

	/**
	 * Volatile, so a state set by one thread is seen by others calling isRunning or isEnd.
	 */
	private volatile int state = STATE_WAITING;
	
	
	Task(String name, TaskData data,
			TaskCommand<Task> command) {
		super();
		// toString calls command.getClass(), so a null command would fail there.
		if(command == null)throw new IllegalArgumentException("command cannot be null.");
		this.name = name;
		this.data = data;
		this.command = command;
	}

	public String toString() {
		return "Task [name=" + name + ", data=" + (data == null ? "empty"
				: data.getMark()) + ", command=" + command.getClass().getName()
						+ ", state=" + state + "]";
	}

	public void calcNextTime() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TaskData getData() {
		return data;
	}

	public void setData(TaskData data) {
		this.data = data;
	}

	public TaskCommand<Task> getCommand() {
		return command;
	}

	public void setCommand(TaskCommand<Task> command) {
		this.command = command;
	}

	public boolean isRunning() {
		return state == STATE_RUNNING;
	}

	public boolean isEnd() {
		return state == STATE_END;
	}

	public void setRunning() {
		this.state = STATE_RUNNING;
	}

	public void setEnd() {
		this.state = STATE_END;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null data and a null mark both give 31, and otherwise the result is 31 plus the mark's
		// hash, yet equals still keeps those two null cases apart.
		result = prime
				* result
				+ ((data == null || data.getMark() == null) ? 0 : data.getMark()
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		final Task other = (Task) obj;
		// Tasks with null data match only each other, and data with a null mark matches only other
		// data with a null mark.
		if (this.data == null) {
			if (other.data != null)
				return false;
		} else if (this.data.getMark() == null) {
			if (other.data == null)
				return false;
			else if (other.data.getMark() != null)
				return false;
		} else if (other.data == null) {
			return false;
		} else if (!this.data.getMark().equals(other.data.getMark()))
			return false;
		return true;
	}

	@Override
	public void stateOnDequeue() {
		this.setRunning();
	}

}
