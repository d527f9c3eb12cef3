/*
 * Maps string keys to nodes on a consistent-hash ring whose points come from
 * HashAlgorithm.FNV1A_32_HASH. Each node contributes replicas points, each hashed from its hash()
 * string joined with ':' and the replica index. Two rings are kept: originalRing gains points on
 * add and never loses them, while ring also drops them on remove, so find follows current
 * membership and findOriginal follows every node ever added. A lookup takes the first point at or
 * after the key's hash, wrapping to the smallest point.
 */
package com.h3c.oasis.o2oserver.hash;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类名称：KetamaHash 类描述：一致性hash实现
 * 
 */
public class KetamaHash implements HaHash {
	private Log log = LogFactory.getLog(KetamaHash.class);

	/**
	 * Number of virtual points per node.
	 */
	private int replicas;
	/**
	 * Read only by containsNode to decide whether add must also extend originalRing; remove leaves
	 * its entries in place.
	 */
	private List<HashNode> nodes;

	/**
	 * originalRing 包含所有加入过的节点，ring 只包含当前未被移除的节点.
	 */
	private volatile ConcurrentNavigableMap<Long, HashNode> originalRing;
	private volatile ConcurrentNavigableMap<Long, HashNode> ring;

	/**
	 * 类构造器
	 * 
	 * @param nodes
	 *            初始化的节点
	 */
	public KetamaHash(int replicas, List<HashNode> nodes) {
		this.replicas = replicas;

		// Copies the caller's list so later changes to it do not reach this ring.
		this.nodes = new LinkedList<HashNode>(nodes);
		this.originalRing = new ConcurrentSkipListMap<Long, HashNode>();

		for (HashNode node : this.nodes) {
			for (int i = 0; i < replicas; i++) {
				originalRing.put(virtualNodeHash(node, i), node);
			}
		}
		// ring starts as a separate copy of originalRing, so removals from ring leave originalRing
		// unchanged.
		this.ring = new ConcurrentSkipListMap<Long, HashNode>(originalRing);
	}

	/**
	 * 类构造器
	 * 
	 * @param nodes
	 *            初始化的节点
	 */
	public KetamaHash(List<HashNode> nodes) {
		// Uses 200 virtual points per node.
		this(200, nodes);
	}

	/**
	 * 移除节点
	 * 
	 * @param node
	 *            在移除节点之前需要把虚拟节点计算出来
	 */
	@Override
	public void remove(HashNode node) {
		// Recomputes the node's point hashes, so any object with the same hash() string removes
		// them; originalRing and nodes are untouched, keeping findOriginal's answers stable.
		for (int i = 0; i < replicas; i++) {
			ring.remove(virtualNodeHash(node, i));
		}
	}

	/**
	 * 添加一个节点
	 * 
	 * @param node
	 */
	@Override
	public void add(HashNode node) {
		// A node re-added after removal is recognised by its hash() string, so only ring is
		// refilled; a new node also extends nodes and originalRing.
		if (!containsNode(node)) {
			this.nodes.add(node);

			for (int i = 0; i < this.replicas; i++) {
				originalRing.put(virtualNodeHash(node, i), node);
			}
		}

		for (int i = 0; i < this.replicas; i++) {
			ring.put(virtualNodeHash(node, i), node);
		}
	}

	/**
	 * 找到key属于的节点
	 * 
	 * @param key value值id
	 * @return 返回相应的节点
	 */
	@Override
	public HashNode find(String key) {
		try {
			long hashValue = hashKey(key);
			if (ring.containsKey(hashValue)) {
				return ring.get(hashValue);
			}
			SortedMap<Long, HashNode> tailMap = ring.tailMap(hashValue);
			// With points at 100 and 900, key hash 500 maps to the node at 900 and 950 wraps to
			// the node at 100. On an empty ring firstKey throws NoSuchElementException, which is
			// caught and yields null.
			hashValue = tailMap.isEmpty() ? ring.firstKey() : tailMap
					.firstKey();
			return ring.get(hashValue);
		} catch (Exception e) {
			log.warn(null, e);
			return null;
		}
	}

	/**
	 * 找到key属于的节点
	 * 
	 * @param key value值id
	 * @return 返回相应的节点
	 */
	@Override
	public HashNode findOriginal(String key) {
		try {
			long hashValue = hashKey(key);
			// Same walk as find, but over originalRing, which removed nodes never leave.
			if (originalRing.containsKey(hashValue)) {
				return originalRing.get(hashValue);
			}
			SortedMap<Long, HashNode> tailMap = originalRing.tailMap(hashValue);
			hashValue = tailMap.isEmpty() ? originalRing.firstKey()
					: tailMap.firstKey();
			return originalRing.get(hashValue);
		} catch (Exception e) {
			log.warn(null, e);
			return null;
		}
	}

	private long virtualNodeHash(HashNode node, int replicaSequence) {
		// For hash() "A" and replica 3 this hashes the string "A:3".
		String origin = node.hash() + ":" + replicaSequence;
		return HashAlgorithm.FNV1A_32_HASH.hash(origin);

	}

	private long hashKey(String key) {
		return HashAlgorithm.FNV1A_32_HASH.hash(key);
	}

	private boolean containsNode(HashNode node) {
		for (HashNode ele : nodes) {
			// Nodes count as the same when their hash() strings match, not by equals, so two
			// objects with one hash() string count as one node.
			if (ele.hash().equals(node.hash())) {// 看hash 码是否一致
				return true;
			}
		}
		return false;
	}

}
