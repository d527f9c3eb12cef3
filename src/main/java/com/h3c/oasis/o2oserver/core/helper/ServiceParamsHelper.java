/*
 * Maps a service name to its ServiceParams; putting the same name again replaces the earlier
 * params, and get returns null for a name never put, so callers must handle null.
 */
package com.h3c.oasis.o2oserver.core.helper;

import com.h3c.oasis.o2oserver.core.ServiceParams;

import java.util.HashMap;
import java.util.Map;

public class ServiceParamsHelper {

	private static final ServiceParamsHelper instance = new ServiceParamsHelper();
	
	private ServiceParamsHelper(){};
	
	public static ServiceParamsHelper getInstance(){
		return instance;
	}
	
	private Map<String, ServiceParams> serviceParams = new HashMap<String, ServiceParams>();
	
	public void put(String serviceName, ServiceParams params){
		serviceParams.put(serviceName, params);
	}
	
	public ServiceParams get(String serviceName){
		return serviceParams.get(serviceName);
	}
	
}
