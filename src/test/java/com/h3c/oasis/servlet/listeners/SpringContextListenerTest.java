/*
 * Checks that SpringContextListener, on startup, stores a web application context whose parent is
 * the root context registered with ServerContext. The servlet context is a dynamic proxy backed by
 * a plain map, so no servlet container is needed. The test ends by calling contextDestroyed.
 */
package com.h3c.oasis.servlet.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.h3c.oasis.o2oserver.bootstrap.ServerContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.web.context.WebApplicationContext;

public class SpringContextListenerTest {

    /** A servlet context with attributes, one init parameter and resources from the test classpath. */
    private static ServletContext servletContext() {
        // Attribute store shared by every call on the proxy. The listener's web context is kept
        // here, so getAttribute can read it back after contextInitialized.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, new InvocationHandler() {
                    // Dispatches on the method name alone. Unmatched methods, and init parameters
                    // other than contextConfigLocation, return null.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("setAttribute")) {
                            return attributes.put((String) args[0], args[1]);
                        } else if (name.equals("getAttribute")) {
                            return attributes.get(args[0]);
                        } else if (name.equals("removeAttribute")) {
                            return attributes.remove(args[0]);
                        } else if (name.equals("getInitParameter") && "contextConfigLocation".equals(args[0])) {
                            // Points the listener at the web context definition, which is then
                            // opened through getResourceAsStream from the test classpath.
                            return "/web-context.xml";
                        } else if (name.equals("getResourceAsStream")) {
                            return SpringContextListenerTest.class.getResourceAsStream((String) args[0]);
                        } else if (name.endsWith("Names")) {
                            // Covers getAttributeNames and getInitParameterNames, which return an
                            // empty enumeration rather than null.
                            return Collections.emptyEnumeration();
                        } else if (name.equals("getClassLoader")) {
                            // Answers with the test's own loader, so classes named in the web
                            // context resolve.
                            return SpringContextListenerTest.class.getClassLoader();
                        }
                        return null;
                    }
                });
    }

    @Test
    public void webContextIsAChildOfTheServersRootContext() {
        StaticApplicationContext root = new StaticApplicationContext();
        root.getBeanFactory().registerSingleton("greeting", "hello");
        // Refreshed before registration so the root is active when the web context takes it as
        // parent.
        root.refresh();
        // Must happen before contextInitialized, because the parent is expected to be this exact
        // instance.
        ServerContext.registerRootAppContext(root);

        ServletContext sc = servletContext();
        SpringContextListener listener = new SpringContextListener();
        listener.contextInitialized(new ServletContextEvent(sc));
        WebApplicationContext web = (WebApplicationContext) sc
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        assertSame(root, web.getParent());
        assertEquals("hello (web)", web.getBean("greetingFromWeb"));
        // Shuts the listener down, releasing the web context it created.
        listener.contextDestroyed(new ServletContextEvent(sc));
    }
}
