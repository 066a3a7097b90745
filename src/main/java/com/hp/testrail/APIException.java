/*
 * Checked error for TestRail replies whose HTTP status is not 200.
 */
package com.hp.testrail;

public class APIException extends Exception {
	public APIException(String message){
		super(message);
	}
}
