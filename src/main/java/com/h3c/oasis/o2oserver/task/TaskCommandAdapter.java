package com.h3c.oasis.o2oserver.task;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 非幂等命令，为命令指定复制策略。一般执行层和命令本身均为 Stateless 的。
 * <p>
 * Case：
 * 
 * <pre><code>
 * TaskCommand&lt;Task&gt; tc = new TaskCommandAdapter&lt;Task&gt;() {
 *
 * 	public void doCommand(final Task task) {
 *		//命令行为
 * 		...
 *	}
 *
 *	public void doBusy(Task task) {
 * 		//系统繁忙时执行此命令
 *	}
 *
 *	public void doEnd(Task task) {
 * 		//完成
 * 		...
 *	}
 * };
 * </code></pre>
 * 
 * </p>
 */
public class TaskCommandAdapter<E> implements TaskCommand<E> {

	/**
	 * Uses the runtime class, so subclasses log under their own name.
	 */
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Returns this, so every run shares one instance; override when a command holds state.
	 */
	public TaskCommand<E> newCommand() {
	    return this;
	}

	public void doCommand(E data) {
	}

	public void doEnd(E entity) {
	}

	public void doBusy(E data) {
	}

}
