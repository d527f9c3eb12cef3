package com.h3c.oasis.examples.echo;

import com.h3c.oasis.o2oserver.bootstrap.ApplicationContextLocator;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.BeanFactory;

/**
 * REST resource of the echo-web app: the greeting bean of the service ("conf") context, found
 * through the web app's context, and the web app's name from its own context.
 */
@Path("greeting")
public class GreetingResource {

	@GET
	@Produces("text/plain")
	public String greeting() {
		// Both beans are resolved through the "web" factory on every request. "greeting" is held
		// by the service context and is reached from there.
		BeanFactory web = ApplicationContextLocator.getInstance().useBeanFactory("web").getFactory();
		return web.getBean("greeting") + " (" + web.getBean("webAppName") + ")";
	}
}
