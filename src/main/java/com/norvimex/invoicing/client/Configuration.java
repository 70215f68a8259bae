package com.norvimex.invoicing.client;

import java.util.Map;

import com.norvimex.webServices.client.WebServiceConfiguration;

/**
 * The client's configuration: the web service of each operation, by the root
 * element of its requests.
 */
public class Configuration {

	private Map<String, WebServiceConfiguration> wsConfiguration;

	public Map<String, WebServiceConfiguration> getWsConfiguration() {
		return wsConfiguration;
	}

	public void setWsConfiguration(Map<String, WebServiceConfiguration> wsConfiguration) {
		this.wsConfiguration = wsConfiguration;
	}
}
