/*
 * Singleton, built when the class loads, that holds one DefaultApplication and returns that same
 * instance from get, so every caller shares its attributes.
 */
package com.h3c.oasis.o2oserver.core.application;

import com.h3c.oasis.o2oserver.core.Application;

/**
 * application管理器
 * 
 */
public class ApplicationManager {

	private static final ApplicationManager instance = new ApplicationManager();

	public static ApplicationManager getInstance() {
		return instance;
	}

	private Application application = new DefaultApplication();

	public Application get() {
		return application;
	}

}
