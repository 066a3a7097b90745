package com.hp.utility;

import com.hp.testrail.APIClient;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class APIHelper {
	// a client for the TestRail of Constants, through the JVM's http.proxyHost/http.proxyPort when PROXY is true
	public static APIClient Client(){
		Proxy proxy = Proxy.NO_PROXY;
		if(Boolean.parseBoolean(Constants.PROXY)){
			// Port 80 is used when http.proxyPort is unset or is not a number.
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort", 80)));
		}
		return new APIClient(Constants.URL, Constants.USER, Constants.PASSWORD, proxy);
	}
}
