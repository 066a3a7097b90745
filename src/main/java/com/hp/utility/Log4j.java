/*
 * Shares the log4j logger "com.hp" with subclasses and this package.
 */
package com.hp.utility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log4j {
	protected static Logger logger = LogManager.getLogger("com.hp");
}
