/*
 * Task equality and hashing rely only on getMark, which may be null.
 */
package com.h3c.oasis.o2oserver.task;

public interface TaskData {
	/**
	 * 队列中识别任务重复的唯一标示
	 * 
	 * @return
	 */
	public String getMark();
}
