package com.h3c.oasis.o2oserver.hash;

/**
 * 类名称：HashNode 类描述：hash 节点
 * 
 */
public interface HashNode {
	/**
	 * Identity string used both to place the node on the ring and to compare nodes for equality.
	 */
	String hash();
}
