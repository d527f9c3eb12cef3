/*
 * Creates the web tier's Spring context from XML when the servlet context starts, as a child of
 * the service bean factory held by ApplicationContextLocator, and closes it at shutdown. Config
 * locations come from the contextConfigLocation init parameter or, if that is blank, from the
 * files in /WEB-INF/ whose names end in webApplicationContext.xml. The refreshed context is stored
 * as the servlet context's root web context attribute and registered with the locator. The first
 * context built is also kept in a static field for callers that hold no servlet context.
 */
package com.h3c.oasis.servlet.listeners;

import com.h3c.oasis.o2oserver.bootstrap.ApplicationContextLocator;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class JSFContextLoaderListener implements ServletContextListener {
	
	private static Log log = LogFactory.getLog(JSFContextLoaderListener.class);

    /**
     * Name of servlet context init parameter that points to spring context
     * configuration files(separated by "," or ";"or blank character).
     */
    private static final String CONTEXT_CONFIG_LOCATION_PARAM = "contextConfigLocation";

    private static final String WEB_INF_PATH = "/WEB-INF/";

    public static final String WEB_CONFIG_SUFFIX = "webApplicationContext.xml";
    
    /**
     * Static, so shared by every instance loaded by this class loader. Set only once, by the first
     * successful contextInitialized.
     */
    private static ApplicationContext currentContext = null;
    
    public static ApplicationContext getCurrentApplicationContext() {
        return currentContext;
    }

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try{
	        ServletContext sc = event.getServletContext();
	        WebApplicationContext wac = createWebApplicationContext(sc);    
	        sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
	        
	        // will init root context if possible
	        if (currentContext == null)
	            currentContext = wac;
		} catch(Throwable e) {
			// if anything wrong, log and throw out
			log.error(null, e);
			// RuntimeExceptions are rethrown unchanged; checked exceptions and Errors are wrapped,
			// because the method declares no throws clause.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw(new RuntimeException(e));
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
        ServletContext sc = event.getServletContext();
        closeRootContext(sc);
        sc.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        
        // Runs last, after the context is closed and the attribute removed.
        ApplicationContextLocator.getInstance().removeWebBeanFactory();
	}
		
    protected WebApplicationContext createWebApplicationContext(ServletContext sc){

        XmlWebApplicationContext context = new XmlWebApplicationContext();
        
        // Requires the locator's service bean factory to be set up before this listener runs, and
        // its factory to be an ApplicationContext.
        context.setParent((ApplicationContext) ApplicationContextLocator
                .getInstance().getSvcBeanFactory().getFactory());

        context.setServletContext(sc);

        String contextConfigs = sc.getInitParameter(CONTEXT_CONFIG_LOCATION_PARAM);
        String[] contextConfigArray = null;
        if (contextConfigs != null && !contextConfigs.trim().equals("")) {
            // Example: "a.xml, b.xml;c.xml" gives [a.xml, b.xml, c.xml].
            contextConfigArray = StringUtils.tokenizeToStringArray(
                    contextConfigs, ",; \t\n");
        } else {
            // auto seeking the {{webApplication}}.webApplicationContext.xml in web path
            File webInfPath = new File(sc.getRealPath(WEB_INF_PATH));
            File[] webConfigFiles = webInfPath.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    if (pathname.getPath().endsWith(WEB_CONFIG_SUFFIX)) {
                        return true;
                    }
                    return false;
                }
                
            });
            contextConfigArray = new String[webConfigFiles.length];
            for (int i = 0; i < webConfigFiles.length; i++){
                // Example: a file named shop.webApplicationContext.xml becomes
                // /WEB-INF/shop.webApplicationContext.xml, a path the web context resolves against
                // the servlet context. A folder with no matching file gives an empty array.
                contextConfigArray[i] = WEB_INF_PATH + webConfigFiles[i].getName();
            }
        }
        
        log.info("Loading spring context config files for web app \""
                + sc.getServletContextName() + "\" :"
                + Arrays.toString(contextConfigArray));
        
        context.setConfigLocations(contextConfigArray);
        
        // Loads the bean definitions; the locator learns about the context only if this succeeds.
        context.refresh();
        
        ApplicationContextLocator.getInstance().setWebBeanFactory(context);

        return context;
    }
    
    private void closeRootContext(ServletContext sc) {
        ConfigurableWebApplicationContext ctx = (ConfigurableWebApplicationContext)
            sc.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        // Null when initialization failed before the attribute was set.
        if (ctx != null)
            ctx.close();
    }
}
