/*
 * Posts each parsed local test result to the matching test in the current plan. Results come from
 * ResultHelper and plan tests from TestRunsHelper, and a pair matches when the result's id equals
 * the test's case_id.
 */
package com.hp.Test;

import com.hp.testrail.APIException;
import com.hp.utility.APIHelper;
import com.hp.utility.Constants;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.xml.sax.SAXException;

public class MarkResult {
	public static void markResult() throws ParserConfigurationException, APIException, SAXException, IOException, NullPointerException{
		// get result and tests
		JSONArray resultArray = ResultHelper.GetAllXMLResult();
		JSONArray testsArray = TestRunsHelper.GetAllTests();
		System.out.println("Mark test Result...");		
		// loop result and tests, post result
		for(int i = 0; i<resultArray.size(); i++){
			JSONObject result = (JSONObject) resultArray.get(i);
			for(int j = 0; j<testsArray.size(); j++){
				JSONObject test = (JSONObject) testsArray.get(j);
				if(result.get("id").toString().equals(test.get("case_id").toString())){
					JSONObject resultBody = new JSONObject();
					// status_id was already mapped to 1, 2 or 5 in ResultHelper.GetResult.
					resultBody.put("status_id", result.get("status_id"));
					resultBody.put("version", Constants.VERSION);
					
					 // The endpoint takes the test's own id, not the case id used for matching.
					 APIHelper.Client().sendPost("/add_result/"+ test.get("id"), resultBody);
						
				}
			}
		}
		System.out.println("Finished to post result");
		
	}
	
	/**
	 * Runs markResult, then prints one fixed run and its tests.
	 */
	public void test_markresult() throws ParserConfigurationException, APIException, SAXException, IOException{
		markResult();
		JSONObject run = (JSONObject) APIHelper.Client().sendGet("/get_run/"+31028);
		System.out.println(run);
		JSONArray tests = (JSONArray) APIHelper.Client().sendGet("/get_tests/31028");
		System.out.println(tests);
	}

}
