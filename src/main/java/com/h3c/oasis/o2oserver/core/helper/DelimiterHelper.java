/*
 * Per-service registry of delimiter byte arrays; put appends in call order and keeps duplicates,
 * and get returns the stored list itself, or a new empty list that is not registered.
 */
package com.h3c.oasis.o2oserver.core.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 切割符帮助类
 * 
 */
public class DelimiterHelper {

	private static final DelimiterHelper instance = new DelimiterHelper();

	private DelimiterHelper() {
	}

	public static DelimiterHelper getInstance() {
		return instance;
	}

	private Map<String, List<byte[]>> delimiters = new HashMap<String, List<byte[]>>();

	public void put(String serviceName, byte[] delimiter) {
		List<byte[]> delimiters2 = delimiters.get(serviceName);
		if (null == delimiters2) {
			delimiters2 = new ArrayList<byte[]>();
			delimiters.put(serviceName, delimiters2);
		}
		delimiters2.add(delimiter);
	}

	public List<byte[]> get(String serviceName) {
		List<byte[]> delimiters2 = delimiters.get(serviceName);
		// The returned list is live, so adding to it changes what later calls see, while the empty
		// fallback is discarded.
		return null == delimiters2 ? new ArrayList<byte[]>() : delimiters2;
	}

}
