/*
 * Chooses the Hibernate dialect from the JDBC driver class of a DBCP BasicDataSource before the
 * annotation-based session factory is built. setDataSource remembers the data source when it is a
 * BasicDataSource. Spring calls afterPropertiesSet after all setters; it maps that driver name to
 * a dialect, writes it into the Hibernate properties, and then lets the superclass build the
 * factory.
 */
package com.h3c.oasis.o2oserver.common;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean;

public class AdaptableAnnotationSessionFactoryBean extends
        AnnotationSessionFactoryBean {
    private BasicDataSource basicDataSource = null;

    @Override
    public void afterPropertiesSet() throws Exception {

        if (this.basicDataSource != null) {

            String dialect = null;
            String driver = this.basicDataSource.getDriverClassName();
            // jTDS and the Microsoft driver both map to the SQL Server dialect. A driver not
            // listed here leaves dialect null, so any configured hibernate.dialect is kept.
            if ("net.sourceforge.jtds.jdbc.Driver".equals(driver)
                    || "com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driver)) {
                dialect = "org.hibernate.dialect.SQLServerDialect";
            } else if ("oracle.jdbc.driver.OracleDriver".equals(driver)) {
                dialect = "org.hibernate.dialect.Oracle10gDialect";
            } else if ("com.mysql.jdbc.Driver".equals(driver)) {
                dialect = "org.hibernate.dialect.MySQL5Dialect";
            }

            Log log = LogFactory.getLog(AdaptableLocalSessionFactoryBean.class);
            log.info("Reset hibernate.dialect = " + dialect);

            if (dialect != null) {
                getHibernateProperties().put("hibernate.dialect", dialect);
            }
        }

        super.afterPropertiesSet();
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        if (dataSource instanceof BasicDataSource) {
            this.basicDataSource = (BasicDataSource) dataSource;
        }

        super.setDataSource(dataSource);
        
    }

}
