/*
 * Resolves the cache configuration path by appending conf and ehcache.xml, joined with platform
 * separators, to the server home directory from ServerContext.
 */
package com.h3c.oasis.o2oserver.ehCache.func;

import com.h3c.oasis.o2oserver.bootstrap.ServerContext;

import java.io.File;

public class ConfigMgrImpl implements ConfigMgr{
	private static final String EHCACHE_CONF = "ehcache.xml";

	@Override
	public String getXmlPath() {
		return ServerContext.getO2OHome()
				.concat(File.separator + "conf" + File.separator + EHCACHE_CONF);
	}

}
