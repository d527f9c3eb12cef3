/*
 * Checks that the bean factory post-processor tests an AdaptableDataSource definition while
 * post-processing, before beans are built. A factory whose data source points at an in-memory H2
 * database must pass. One whose URL the driver cannot open must end with a BootstrapException.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.access.BootstrapException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

/**
 * Needs no running server: each test builds its own bean factories and one post-processor.
 */
public class ApplicationPostProcessorTest {

    /**
     * Builds a factory from inline XML holding a single AdaptableDataSource bean in which only the
     * URL varies; definitions are loaded but no bean is instantiated, so any connection attempt
     * comes from the post-processor.
     */
    private static DefaultListableBeanFactory factory(String url) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        String xml = "<beans xmlns='http://www.springframework.org/schema/beans'>"
                + "<bean id='ds' class='com.h3c.oasis.o2oserver.common.AdaptableDataSource'>"
                + "<property name='driverClassName' value='org.h2.Driver'/>"
                + "<property name='url' value='" + url + "'/>"
                + "<property name='username' value='sa'/><property name='password' value=''/>"
                + "</bean></beans>";
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
        // Validation is off, so the inline XML needs no schema location.
        reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
        reader.setNamespaceAware(true);
        reader.loadBeanDefinitions(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
        return factory;
    }

    @Test
    public void adaptableDataSourceIsTestedBeforeBeansAreBuilt() {
        ApplicationContextLocator.ApplicationPostProcessor processor = new ApplicationContextLocator.ApplicationPostProcessor(
                "O2O-ALL");
        // A reachable in-memory database must pass without an exception.
        processor.postProcessBeanFactory(factory("jdbc:h2:mem:reachable"));
        try {
            // The H2 driver cannot open this URL, so the check must fail and stop the start with a
            // BootstrapException.
            processor.postProcessBeanFactory(factory("jdbc:nosuch:database"));
            fail("a datasource that cannot connect must stop the start");
        } catch (BootstrapException expected) {
        }
    }
}
