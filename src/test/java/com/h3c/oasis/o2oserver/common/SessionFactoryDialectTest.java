/*
 * Checks that the two adaptable session factory beans choose the Hibernate dialect from the JDBC
 * driver class. Every bean is first given H2Dialect in its properties and an H2 in-memory URL. So
 * the non-H2 results show the driver class alone replacing the configured dialect, and the two
 * beans differ only for MySQL.
 */
package com.h3c.oasis.o2oserver.common;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

public class SessionFactoryDialectTest {

    /**
     * Builds the bean, reads the dialect from its resulting Configuration, and destroys the bean
     * in finally, even when reading throws.
     */
    private static String dialect(LocalSessionFactoryBean bean, String driver) throws Exception {
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(driver);
        ds.setUrl("jdbc:h2:mem:dialect");
        bean.setDataSource(ds);
        Properties props = new Properties();
        props.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        props.setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");
        bean.setHibernateProperties(props);
        bean.afterPropertiesSet();
        try {
            return bean.getConfiguration().getProperty("hibernate.dialect");
        } finally {
            bean.destroy();
        }
    }

    @Test
    public void dialectFollowsTheDriver() throws Exception {
        // For the MySQL driver the annotation bean gives MySQL5Dialect, while the local bean gives
        // MySQL5InnoDBDialect. Both jTDS and the Microsoft driver map to SQLServerDialect.
        assertEquals("org.hibernate.dialect.MySQL5Dialect",
                dialect(new AdaptableAnnotationSessionFactoryBean(), "com.mysql.jdbc.Driver"));
        assertEquals("org.hibernate.dialect.Oracle10gDialect",
                dialect(new AdaptableAnnotationSessionFactoryBean(), "oracle.jdbc.driver.OracleDriver"));
        assertEquals("org.hibernate.dialect.SQLServerDialect",
                dialect(new AdaptableAnnotationSessionFactoryBean(), "net.sourceforge.jtds.jdbc.Driver"));
        assertEquals("org.hibernate.dialect.H2Dialect",
                dialect(new AdaptableAnnotationSessionFactoryBean(), "org.h2.Driver"));
        assertEquals("org.hibernate.dialect.MySQL5InnoDBDialect",
                dialect(new AdaptableLocalSessionFactoryBean(), "com.mysql.jdbc.Driver"));
        assertEquals("org.hibernate.dialect.SQLServerDialect",
                dialect(new AdaptableLocalSessionFactoryBean(), "com.microsoft.sqlserver.jdbc.SQLServerDriver"));
        assertEquals("org.hibernate.dialect.H2Dialect", dialect(new AdaptableLocalSessionFactoryBean(), "org.h2.Driver"));
    }
}
