/*
 * Spring's ContextLoaderListener with one change: the web context is created as a child of the
 * context from ServerContext, so its beans can resolve beans defined there.
 */
package com.h3c.oasis.servlet.listeners;

import com.h3c.oasis.o2oserver.bootstrap.ServerContext;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoaderListener;

public class SpringContextListener extends ContextLoaderListener {
	private Log log = LogFactory.getLog(SpringContextListener.class);
	
	/**
	 * Uses the server's root application context as the parent context.
	 */
	@Override
	protected ApplicationContext loadParentContext(ServletContext servletContext) {
		log.info("Starting to load parent context...");
		// A null return leaves the web context without a parent.
		return ServerContext.getRootAppContext();
	}
}
