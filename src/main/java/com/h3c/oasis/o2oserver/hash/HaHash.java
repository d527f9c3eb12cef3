/*
 * Contract for a consistent-hash ring mapping string keys to added nodes.
 */
package com.h3c.oasis.o2oserver.hash;

/**
 * 类名称：HaHash 类描述：一致性hash接口
 * 
 */
public interface HaHash {
	void add(HashNode node);

	void remove(HashNode node);

	HashNode find(String key);

	HashNode findOriginal(String key);// 找到未扩展的节点
}
