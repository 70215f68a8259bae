package com.norvimex.invoicing.client;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Reads the Spring application context named by the system property
 * config.file once, and hands out its beans.
 */
public final class BeanLocator {

	private static BeanLocator instance;
	private final ApplicationContext context;

	private BeanLocator() {
		context = new GenericXmlApplicationContext(System.getProperty(
				"config.file", "file:conf/applicationContext.xml"));
	}

	public static synchronized BeanLocator getInstance() {
		if (instance == null) {
			instance = new BeanLocator();
		}
		return instance;
	}

	public Configuration getConfiguration() {
		return context.getBean("configuration", Configuration.class);
	}
}
