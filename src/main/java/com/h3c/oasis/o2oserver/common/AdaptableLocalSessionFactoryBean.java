/*
 * Applies the same driver-to-dialect selection as the annotation variant, but for the plain
 * LocalSessionFactoryBean. setDataSource keeps the data source when it is a BasicDataSource.
 * afterPropertiesSet then sets hibernate.dialect from its driver class before the superclass
 * builds the session factory.
 */
package com.h3c.oasis.o2oserver.common;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

public class AdaptableLocalSessionFactoryBean extends LocalSessionFactoryBean {

    private BasicDataSource basicDataSource = null;

    @Override
    public void afterPropertiesSet() throws Exception {

        if (this.basicDataSource != null) {

            String dialect = null;
            String driver = this.basicDataSource.getDriverClassName();
            if ("net.sourceforge.jtds.jdbc.Driver".equals(driver)
                    || "com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driver)) {
                dialect = "org.hibernate.dialect.SQLServerDialect";
            } else if ("oracle.jdbc.driver.OracleDriver".equals(driver)) {
                dialect = "org.hibernate.dialect.Oracle10gDialect";
            } else if ("com.mysql.jdbc.Driver".equals(driver)) {
                // Here MySQL maps to the InnoDB variant of the MySQL 5 dialect, unlike the
                // annotation bean, which uses the plain MySQL 5 dialect.
                dialect = "org.hibernate.dialect.MySQL5InnoDBDialect";
            }

            Log log = LogFactory.getLog(AdaptableLocalSessionFactoryBean.class);
            log.info("Reset hibernate.dialect = " + dialect);

            // A null dialect is logged but not stored, so an unrecognised driver keeps the
            // configured dialect.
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
