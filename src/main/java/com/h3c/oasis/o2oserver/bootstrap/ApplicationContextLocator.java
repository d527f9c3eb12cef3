/*
 * Builds and hands out the server's Spring bean factories through one eagerly created singleton,
 * keyed "conf" for the service context and "web" for a factory set from outside. loadAllSvcContext
 * builds the service context from the *AppContext.xml files under the O2O home's conf directory.
 * It resolves placeholders from that directory's .properties files, then lets
 * ApplicationPostProcessor rewrite datasource and Hibernate dialect definitions from the
 * component's server address config and test each datasource. useBeanFactory("conf") returns a
 * reference whose factory is null until loadAllSvcContext has run, and closeSvcContext expects the
 * context to have been loaded.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import com.h3c.oasis.o2oserver.util.Components;
import com.h3c.oasis.o2oserver.util.ServerAddressViewer.DatabaseConfig;
import com.h3c.oasis.o2oserver.util.ServerAddressViewer.ServerAddressConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.access.BootstrapException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ApplicationContextLocator implements BeanFactoryLocator {
	/**
	 * Created when the class loads; getInstance always returns this one object, and the private
	 * constructor keeps it the only instance.
	 */
	private static ApplicationContextLocator instance = new ApplicationContextLocator();
	private static final String svcKey = "conf";
	private static final String webKey = "web";
	protected static Log log = LogFactory.getLog(ApplicationContextLocator.class);
	
	/**
	 *  service ApplicationContext
	 */
	private BeanFactory svcBeanFactory = null;
	/**
	 * web ApplicationContext
	 */
	private BeanFactory webBeanFactory = null;
	
	/**
	 * get singleton instance
	 */
	public static ApplicationContextLocator getInstance() {
		return instance;
	}
	
	/**
	 * implements BeanFactoryLocator
	 */
	public BeanFactoryReference useBeanFactory(String beanFactoryName) {
		// Only the two keys are matched; any other name, null included, is logged at debug level
		// and yields null.
		if(svcKey.equals(beanFactoryName)) {
			return getSvcBeanFactory();
		} else if(webKey.equals(beanFactoryName)) {
			return getWebBeanFactory();
		}
		
		log.debug("Can't find BeanFactoryReference, " + beanFactoryName);
		return null;
	}
	
	public BeanFactoryReference getSvcBeanFactory() {
		// The field is read once into a final local, so the returned reference keeps the factory
		// current at call time (null if not yet loaded) and does not see later loads.
		final BeanFactory factory = svcBeanFactory;
		return new BeanFactoryReference() {
			public BeanFactory getFactory() {
				return factory;
			}
			// Release is a no-op, so dropping a reference neither closes nor counts the factory.
			public void release() {
				
			}
		};
	}
	
	public BeanFactoryReference getWebBeanFactory() {
		final BeanFactory factory = webBeanFactory;
		return new BeanFactoryReference() {
			public BeanFactory getFactory() {
				return factory;
			}
			public void release() {
				
			}
		};
	}
	
	/**
	 * The given factory replaces any earlier one; references already returned by getWebBeanFactory
	 * keep the old one.
	 */
	public void setWebBeanFactory(BeanFactory factory) {
		webBeanFactory = factory;
	}
	
	public void removeWebBeanFactory() {
		this.webBeanFactory = null; 
	}

	private ApplicationContextLocator() {
		
	}
	/**
	 * 加载所有services的ApplicationContext, 已加载时直接返回
	 */
	public void loadAllSvcContext() {
		// A second call returns at once, so the context files are read and the datasources tested
		// only once per loaded context.
		if(this.svcBeanFactory != null) { 
			log.debug("svc bean factory has already created.");
			return;
		}

		String[] appContextPaths = getAppContextPaths();
		PropertyPlaceholderConfigurer pc = createPropertyConfigurer();
		
		// The refresh flag is false so the property configurer and the datasource post-processor
		// can be added before refresh; they run in that order, so placeholders are resolved before
		// datasources are rewritten from server-addr.xml and tested.
		// getResourceByPath is overridden so every path is read from the file system as given,
		// which suits the canonical paths from getAppContextPaths.
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(appContextPaths,false) {
			protected Resource getResourceByPath(String path) {
				return new FileSystemResource(path);
			}
			
		};
		context.addBeanFactoryPostProcessor(pc);
		context.addBeanFactoryPostProcessor(new ApplicationPostProcessor(Components.COMP_ALL));
		
		// A failed refresh is logged and rethrown, so no half-built context is stored below.
		try {
			context.refresh();
		} catch(Throwable e) {
			log.error("Load spring config files error, files=" + Arrays.toString(appContextPaths), e);	
			throw e;
		}
		
		// Stored only after a successful refresh.
		this.svcBeanFactory = context;
	}
	
	private String[] getAppContextPaths() {
		// Keeps only names ending in "AppContext.xml", for example "svcAppContext.xml". The
		// context is built from these files in the order the file system lists them.
		File[] applicationXmlFiles = new File(ServerContext.getO2OHome(), "conf/").listFiles(new FileFilter(){
			public boolean accept(File file) {
				return file.getName().endsWith("AppContext.xml");
			}
		});
		String[] appContextResources = new String[applicationXmlFiles.length];
		for(int i = 0; i < applicationXmlFiles.length; i++) {
			try {
				// If the canonical path cannot be resolved, the error is logged and that array
				// slot stays null.
				appContextResources[i] = applicationXmlFiles[i].getCanonicalPath();
			} catch (IOException ex) {
				log.error(null, ex);
			}
		}

		return appContextResources;
	}
	
	private PropertyPlaceholderConfigurer createPropertyConfigurer() {
		PropertyPlaceholderConfigurer pc = new PropertyPlaceholderConfigurer();
		
		// 找到所有配置文件，转换成Resource[]
		File[] propertyFiles = new File(ServerContext.getO2OHome(), "conf").listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				String filename = pathname.getName();
				// 排除以下配置文件
				return filename.endsWith(".properties")
					&& !filename.equals("log4j.properties")
                    && !filename.equals("uamcomm.properties")
					&& !filename.equals("msgcomm.properties")
                    && !filename.equals("http.properties");
			}
		});
		FileSystemResource[] locations = new FileSystemResource[propertyFiles.length];
		
		// The builder exists only when debug logging is on, and each later use sits behind the
		// same check.
		StringBuilder debug = null;
		if(log.isDebugEnabled()) debug = new StringBuilder("Add property files to ApplicationContext:");
		for(int i = 0; i < locations.length; i++) {
			locations[i] = new FileSystemResource(propertyFiles[i]);
			if(log.isDebugEnabled()) debug.append(IOUtils.LINE_SEPARATOR + "    " + propertyFiles[i]);
		}
		if(log.isDebugEnabled()) log.debug(debug.toString());
		
		// Spring lets a key in a later location override the same key in an earlier one, so
		// duplicate keys resolve by listing order.
		pc.setLocations(locations);
		return pc;
	}
	
	/**
	 * Any failure, including a context that was never loaded, is logged and not rethrown. The
	 * field is not cleared, so a later loadAllSvcContext call returns without reloading.
	 */
	void closeSvcContext() {
		try {
			((ConfigurableApplicationContext)this.svcBeanFactory).close();
		} catch(Throwable e) {
			log.error("Close application context failed", e);
		}
	}
	
	/**
	 * Static, so it is shared by every post-processor in the JVM.
	 */
	private static boolean initialTestDone = false;
	
	/**
	 * Runs after the bean definitions are read and before any bean is created, editing the
	 * definitions in place.
	 */
	static class ApplicationPostProcessor implements BeanFactoryPostProcessor {
		private String componentId = null;
		public ApplicationPostProcessor(String componentId) {
			this.componentId = componentId;
		}
		
		public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
			String[] beanNames = beanFactory.getBeanDefinitionNames();
			// Beans are matched by exact class name: a BasicDataSource is rewritten, tested and
			// given testOnBorrow. An AdaptableDataSource is only tested, the session factory bean
			// gets its dialect replaced, and all other beans are left as they are.
			for(String beanName : beanNames) {
				BeanDefinition bd = beanFactory.getBeanDefinition(beanName);

				String cName = bd.getBeanClassName();
				if("org.apache.commons.dbcp.BasicDataSource".equals(cName)) {
					// Rewriting comes first, so the test connects with the server address values
					// rather than those in the XML.
					updateDatabaseConfig(beanName, bd);
					testDatasourceTestConnection(bd);
					addDatasourceProperties(bd);
				} else if("com.h3c.oasis.o2oserver.common.AdaptableDataSource".equals(cName)) {
					testDatasourceTestConnection(bd);
				} else if("org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean".equals(bd.getBeanClassName())) {
					updateHibernateDialect(beanName, bd);
				}
			}
		}
		
		private void addDatasourceProperties(BeanDefinition bd) {
			// 增加datasource测试属性
			bd.getPropertyValues().addPropertyValue("testOnBorrow", new TypedStringValue("true"));
		}

		private static void testDatasourceTestConnection(BeanDefinition bd) throws BootstrapException {
			String driverClassName = null;
			String url = null;
			String username = null;
			String password = null;
			
			// Properties are applied in definition order. A componentId entry loads all four
			// values from the first server address config's first database config, and any of the
			// four named properties listed after it overwrites that value again.
			for(PropertyValue v : bd.getPropertyValues().getPropertyValues()) {
				if("driverClassName".equals(v.getName())) 
					driverClassName = ((TypedStringValue)v.getValue()).getValue();
				else if("url".equals(v.getName())) {
					url = ((TypedStringValue)v.getValue()).getValue();
				}
				else if("username".equals(v.getName())) {
					username = ((TypedStringValue)v.getValue()).getValue();
				}
				else if("password".equals(v.getName())) {
					password = ((TypedStringValue)v.getValue()).getValue();
				}
				else if("componentId".equals(v.getName())) {
					String compId = ((TypedStringValue)v.getValue()).getValue();
					ServerAddressConfig[] cfgs = Components.getInstance().getConfigsByComponentId(compId);
					// With no matching config or database config, the method warns and returns
					// without testing, so startup continues.
					if(cfgs.length == 0) {
						log.warn("Can not find server address config for " + compId);
						return;
					}
					DatabaseConfig[] dbConfigs = cfgs[0].getDbConfigs();
					if(dbConfigs.length == 0) {
						log.warn("Can not find db config for " + compId);
						return;
					}
					driverClassName = dbConfigs[0].getDriverClassName();
					url = dbConfigs[0].getUrl();
					username = dbConfigs[0].getUserName();
					password = dbConfigs[0].getPassword();
				}
			}
			
			// If any value is missing, the test is skipped with a warning; the password is masked
			// in the log.
			if(driverClassName == null || url == null || username == null || password == null) {
				log.warn("Invalid datasource config, driverClassName=" + driverClassName 
						+ ", url=" + url + ", username=" + username + ", password=" + (password == null ? null : "******"));
				return;
			}
			
			Connection conn = null;
			// Only the first datasource test in the JVM retries, because initialTestDone is static
			// and shared by every post-processor; every later test gets a single attempt and fails
			// at once.
			boolean retry = !initialTestDone;
			initialTestDone = true;
			
			// The first test allows six attempts with a 10 s sleep after each of the first five
			// failures, so up to 50 s of waiting before the sixth failure throws. Later tests
			// throw on their first failure.
			for(int count = 0; count < 6; count++) {
				try {
					Class.forName(driverClassName);
					conn = DriverManager.getConnection(url, username, password);
					// A successful connection returns at once; the finally block still runs and
					// closes it.
					return;
				} catch(Throwable t) {
					if(!retry || count >= 5) {
						throw new BootstrapException("Test datasource failed. url=" + url + "; username=" + username, t);
					}
					try {
						Thread.sleep(1000 * 10);
					} catch(InterruptedException e) {
						log.error(null, e);
						// An interrupt during the wait ends the retries and fails startup with the
						// original connection error as cause.
						throw new BootstrapException("Test datasource failed.", t);
					}
				} finally {
					if(conn != null) {
						try{ conn.close();} catch(Throwable t) {}
					}
				}
			}
		}
		
		/**
		 * Uses this post-processor's componentId, not one from the bean. Only properties already
		 * present in the definition are overwritten, and nothing is added. With no config the
		 * definition stays unchanged and nothing is logged.
		 */
		private void updateDatabaseConfig(String name, BeanDefinition bd) {
			ServerAddressConfig[] configs = Components.getInstance().getConfigsByComponentId(componentId);
			if(configs.length > 0 && configs[0].getDbConfigs().length > 0) {
				DatabaseConfig cfg = configs[0].getDbConfigs()[0];
				String driverClassName = cfg.getDriverClassName();
				String url = cfg.getUrl();
				String username = cfg.getUserName();
				String password = cfg.getPassword();
				String vq = cfg.getValidationQuery();
				for(PropertyValue v : bd.getPropertyValues().getPropertyValues()) {
					if("driverClassName".equals(v.getName())) ((TypedStringValue)v.getValue()).setValue(driverClassName);
					else if("url".equals(v.getName())) ((TypedStringValue)v.getValue()).setValue(url);
					else if("username".equals(v.getName())) ((TypedStringValue)v.getValue()).setValue(username);
					else if("password".equals(v.getName())) ((TypedStringValue)v.getValue()).setValue(password);
					else if("validationQuery".equals(v.getName())) ((TypedStringValue)v.getValue()).setValue(vq);
				}
				log.info("Reconfigure datasource for " + componentId + " (" + name + ")" + " OK");
			}
		}
		
		private void updateHibernateDialect(String name, BeanDefinition bd) {
			ServerAddressConfig[] configs = Components.getInstance().getConfigsByComponentId(componentId);
			if(configs.length > 0 && configs[0].getDbConfigs().length > 0) {
				DatabaseConfig config = configs[0].getDbConfigs()[0];
				String dialect = config.getDialectClassName();
				
				for(PropertyValue v : bd.getPropertyValues().getPropertyValues()) {
					if("hibernateProperties".equals(v.getName())) {
						// Only entries whose key and value are both string values are examined.
						// The value under "hibernate.dialect" is replaced, and all other entries
						// keep their XML values.
						Properties prop = (Properties)v.getValue();
						for(Entry<?, ?> entry : prop.entrySet()) {
							Object key = entry.getKey();
							Object value = entry.getValue();
							if(key instanceof TypedStringValue && value instanceof TypedStringValue) {
								String k = ((TypedStringValue)key).getValue();
								if("hibernate.dialect".equals(k)) {
									((TypedStringValue)value).setValue(dialect);
								}
							}
						}
					}
				}
				log.info("Reconfigure dialect of sessionFactory for " + componentId + " (" + name + ") to " + dialect + " OK");
			}
		}
	}

}
