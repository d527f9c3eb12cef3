/*
 * Contract for supplying the filesystem location of the cache configuration XML.
 */
package com.h3c.oasis.o2oserver.ehCache.func;

public interface ConfigMgr {
	String getXmlPath();
}
