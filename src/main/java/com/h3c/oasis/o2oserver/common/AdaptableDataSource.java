/*
 * A DBCP pool whose driver, URL, user name and password are replaced at startup by the first
 * database entry found for a configured component id. Spring sets componentId and then calls
 * afterPropertiesSet, which looks up the component's server address configs through Components. If
 * there are no configs, or no database entry, it only logs a warning, and the pool keeps whatever
 * connection properties were set directly.
 */
package com.h3c.oasis.o2oserver.common;

import com.h3c.oasis.o2oserver.util.Components;
import com.h3c.oasis.o2oserver.util.ServerAddressViewer;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class AdaptableDataSource extends BasicDataSource implements
        InitializingBean {

    private Log log = LogFactory.getLog(AdaptableDataSource.class);

    private String componentId;

    private boolean development = false;

    public void afterPropertiesSet() {

        // componentId is required; without it bean creation fails here.
        if (this.componentId == null) {
            throw new IllegalArgumentException(
                    "You should configure componentId when using AdaptableDataSource");
        }

        ServerAddressViewer.ServerAddressConfig[] configs = Components.getInstance()
                .getConfigsByComponentId(this.componentId);

        if (configs == null || configs.length == 0) {
            log.warn("Can not find server address config for " + componentId);
            return;
        }

        ServerAddressViewer.DatabaseConfig[] dbConfigs = configs[0].getDbConfigs();

        if (dbConfigs == null || dbConfigs.length == 0) {
            log.warn("Can not find db config for " + componentId);
            return;
        }

        // Only the first config and its first database entry are used; any further entries are
        // ignored.
        this.setDriverClassName(dbConfigs[0].getDriverClassName());
        this.setUrl(dbConfigs[0].getUrl());
        this.setUsername(dbConfigs[0].getUserName());
        this.setPassword(dbConfigs[0].getPassword());
        
        if (!development) {
        }
        log.info("Reconfigure AdaptableDataSource from server-addr.xml");
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }
}
