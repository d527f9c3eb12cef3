/*
 * Application that takes its development flag and home directory from ServerContext and keeps
 * attributes in an in-memory map, shared by every caller of the one instance ApplicationManager
 * hands out.
 */
package com.h3c.oasis.o2oserver.core.application;

import com.h3c.oasis.o2oserver.bootstrap.ServerContext;
import com.h3c.oasis.o2oserver.core.Application;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultApplication implements Application {

	/**
	 * Because this is a ConcurrentHashMap, a null name or value makes get, put and remove throw
	 * NullPointerException.
	 */
	private ConcurrentMap<String, Serializable> attributes = new ConcurrentHashMap<String, Serializable>();

	@Override
	public boolean isDeveloepment() {
		return ServerContext.isDeveloepment();
	}

	@Override
	public String getImcHome() {
		return ServerContext.getO2OHome();
	}

	@Override
	public Serializable getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Serializable serializable) {
		attributes.put(name, serializable);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public Iterator<String> iterateNames() {
		// The iterator is weakly consistent, so names added or removed while iterating do not
		// throw.
		return attributes.keySet().iterator();
	}

}
