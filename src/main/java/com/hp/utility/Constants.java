package com.hp.utility;

public class Constants {
	// set from the command line
	public static String PROJECTID;
	public static String FILEPATH;
	/**
	 * Read with Boolean.parseBoolean: only "true", in any case, turns the proxy on.
	 */
	public static String PROXY;
	public static String PLANNAME;
	public static String VERSION;
	public static String CONFIGS;

	// TestRail address (e.g. http://localhost:8080/), user and password
	public static String URL = System.getProperty("testrail.url");
	public static String USER = System.getProperty("testrail.user");
	public static String PASSWORD = System.getProperty("testrail.password");
}
