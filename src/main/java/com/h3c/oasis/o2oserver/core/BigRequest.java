/*
 * Reassembles a payload that was split across several Requests. Each part carries its index and
 * the total count in message headers, and its bytes under USER_DATA_PART in user data. add
 * collects distinct parts and, once all have arrived, returns the joined bytes. isTimeout lets a
 * caller discard an incomplete set, measured from creation.
 */
package com.h3c.oasis.o2oserver.core;

import com.h3c.oasis.o2oserver.core.util.MsgUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BigRequest {
	private long firstRecevicedTime;
	private long lastRecevicedTime;
	private Set<Integer> partNumbers = new HashSet<Integer>();
	private int size;
	private List<Request> datas = new LinkedList<Request>();

	public BigRequest() {
		firstRecevicedTime = System.currentTimeMillis();
	}

	/**
	 * Returns null for a duplicate part or while parts are still missing. Example: the sum is 3
	 * and parts 2, 0, 1 of lengths 4, 4, 2 arrive; the third call returns 10 bytes ordered 0, 1,
	 * 2.
	 */
	public synchronized byte[] add(Request req) {
		int partNum = MsgUtil.getInt((String) req.getMsgHeader()
				.get(MsgConstants.HEADER_PART_NUM));
		if (partNumbers.contains(partNum)) {
			return null;
		}
		partNumbers.add(partNum);
		datas.add(req);
		// The expected count comes from the first part whose header yields a positive sum.
		if (size <= 0) {
			size = MsgUtil.getInt((String) req.getMsgHeader()
					.get(MsgConstants.HEADER_PART_SUM));
		}

		if (size == datas.size()) {
			lastRecevicedTime = System.currentTimeMillis();
			return assembleParts();
		}
		return null;
	}

	/**
	 * Sorts the parts by part number, sums their lengths, then copies each part at the running
	 * offset.
	 */
	private byte[] assembleParts() {
		Collections.sort(datas, new Comparator<Request>() {
			@Override
			public int compare(Request r1, Request r2) {
				return MsgUtil.getInt((String) r1.getMsgHeader().get(
						MsgConstants.HEADER_PART_NUM))
						- MsgUtil.getInt((String) r2.getMsgHeader().get(
								MsgConstants.HEADER_PART_NUM));
			}

		});

		byte[] total = null;
		int allLength = 0;
		for (Request req : datas) {
			allLength += ((byte[]) req.getUserData().get(
					MsgConstants.USER_DATA_PART)).length;
		}
		total = new byte[allLength];
		int i = 0;
		for (Request req : datas) {
			byte[] data = (byte[]) req.getUserData().get(
					MsgConstants.USER_DATA_PART);
			System.arraycopy(data, 0, total, i, data.length);
			i += data.length;
		}
		return total;
	}

	/**
	 * Measured from construction, not from the last part, so a set that keeps receiving parts
	 * still times out.
	 */
	public boolean isTimeout(long timeoutMillis) {
		if (System.currentTimeMillis() - firstRecevicedTime > timeoutMillis)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return "BigRequest [firstRecevicedTime=" + firstRecevicedTime
				+ ", lastRecevicedTime=" + lastRecevicedTime + ", size=" + size
				+ "]";
	}

	public long getFirstRecevicedTime() {
		return firstRecevicedTime;
	}

	public void setFirstRecevicedTime(long firstRecevicedTime) {
		this.firstRecevicedTime = firstRecevicedTime;
	}

	public long getLastRecevicedTime() {
		return lastRecevicedTime;
	}

	public void setLastRecevicedTime(long lastRecevicedTime) {
		this.lastRecevicedTime = lastRecevicedTime;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public List<Request> getDatas() {
		return datas;
	}

	public void setDatas(List<Request> datas) {
		this.datas = datas;
	}
}
