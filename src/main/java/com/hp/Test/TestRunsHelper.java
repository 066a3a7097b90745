/*
 * Finds or creates the plan named by Constants.PLANNAME, adds plan entries for result cases not
 * yet in the plan, and returns every test in the plan's runs. GetAllTests sets the order: resolve
 * the plan id, extend the plan, then read its tests again so the new runs are included. Locally
 * only Constants.PLANNAME changes, and only when it was empty.
 */
package com.hp.Test;

import com.hp.testrail.APIException;
import com.hp.utility.APIHelper;
import com.hp.utility.CommonFunction;
import com.hp.utility.Constants;
import com.hp.utility.Log4j;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.xml.sax.SAXException;

public class TestRunsHelper extends Log4j{
	
	/**
	 * Makes two calls per run id in the plan, one for its tests and one for the run. When the run
	 * has a config, the config is copied onto each of its tests so callers can tell runs apart.
	 */
	private static JSONArray GetTests(Object planId) throws IOException, APIException, ParserConfigurationException, SAXException{
		JSONArray testsArray = new JSONArray();
		ArrayList runIDArray = GetRunsIDArray(planId);
		for(Object run : runIDArray){
			JSONObject runObj = new JSONObject();
			
			JSONArray testArray = (JSONArray) APIHelper.Client().sendGet("/get_tests/" + run.toString());
			JSONObject response = (JSONObject) APIHelper.Client().sendGet("/get_run/" + run.toString());
			if(response.get("config")!= null){
				runObj.put("config", response.get("config"));					
				for(Object test :testArray){
					((JSONObject)test).put("config", response.get("config"));
				}
			}
			testsArray.addAll(testArray);
		}
		
		return testsArray;
	}
	
	private static Object GetTestPlanID() throws IOException, APIException{
		Object planId = new Object();
		boolean exist = false;
		
		System.out.println("Check if the test plan name is empty, if yes, generate one with current data");
		// The generated yyyy-MM-dd name is written back to Constants, so later lookups and the
		// creation step use it.
		if(Constants.PLANNAME == null || Constants.PLANNAME.isEmpty()){
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			Constants.PLANNAME = dateFormat.format(date);
		}
		
		JSONArray planArray = (JSONArray) APIHelper.Client().sendGet("/get_plans/" + Constants.PROJECTID);
		// The name match ignores case. The loop does not stop at a match, so if several plans
		// match, the last one's id is used.
		for(Object plan: planArray){
			JSONObject planObj = (JSONObject) plan;
			if(planObj.get("name").toString().toLowerCase().equals(Constants.PLANNAME.toLowerCase())){				
				System.out.println("The test plan already exist.");
				planId = planObj.get("id");
				exist = true;
			}
		}
		
		if(exist == false){	
			System.out.println("The plan doesn't exist, create the plan and get the plan id");
			System.out.println("The created plan name is: " + Constants.PLANNAME);
			JSONObject object = new JSONObject();
			
			JSONObject plan_response;
			// The plan is first created under the current milestone. If that post throws
			// APIException it is sent again without the milestone, and a second failure
			// propagates.
			object.put("milestone_id", CommonFunction.GetCurrentMileStoneID(Constants.PROJECTID));
			object.put("name", Constants.PLANNAME);
			try{
				plan_response = (JSONObject) APIHelper.Client().sendPost("/add_plan/" + Constants.PROJECTID, object);
			}catch (APIException e){
				// retry without the milestone
				object.remove("milestone_id");
				plan_response = (JSONObject) APIHelper.Client().sendPost("/add_plan/" + Constants.PROJECTID, object);
			}
			
			planId = plan_response.get("id");
		}	
		
		return planId;
	}
	
	public static JSONArray GetAllTests() throws IOException, APIException, ParserConfigurationException, SAXException{
		Object planId = GetTestPlanID();
		AddTestCaseForPlan(planId);
		return GetTests(planId);
	}
	
	/**
	 * Adds to the plan only the result cases it does not already contain, with one plan entry per
	 * suite that has such cases.
	 */
	private static void AddTestCaseForPlan(Object planId) throws SAXException, APIException, ParserConfigurationException, IOException{
		JSONArray testsArray = GetTests(planId);
		JSONArray resultArray = ResultHelper.GetAllXMLResult();
		
		// Drops results whose id equals the case_id of any test already in the plan. For example,
		// if case 42 is already in a run, result id "42" is not added again.
		if(testsArray.size() != 0) {
			System.out.println("Already have test in test plan, filter test cases....");
			JSONArray duplicateArray = new JSONArray();
			for(Object test: testsArray){
				JSONObject testObj = (JSONObject) test;
				for(Object result: resultArray){
					JSONObject resultObj = (JSONObject) result;
					if(testObj.get("case_id").toString().equals(resultObj.get("id").toString())){
						duplicateArray.add(result);					
					}
				}				
			}
			resultArray.removeAll(duplicateArray);
		}
		
		System.out.println("Add new test cases to plan...");
		ArrayList resultCaseIDs = new ArrayList();
		for(Object resultObject: resultArray){
			JSONObject result = (JSONObject)resultObject;
			resultCaseIDs.add(result.get("id"));
		}
		
		// Each entry is read for suiteID and caseIDs.
		JSONArray suite_caseArray = CommonFunction.GetCasesByFilter(Constants.PROJECTID);
		if(suite_caseArray.size() != 0){
			for(Object suite_case: suite_caseArray){
				JSONObject entry_obj = new JSONObject();
				JSONArray runs = new JSONArray();
				JSONObject run_obj = new JSONObject();
			
				ArrayList runCaseIds = new ArrayList();
				
				ArrayList suiteCaseIDs =(ArrayList) ((JSONObject) suite_case).get("caseIDs");
				// Intersects the suite's cases with the result case ids, compared as strings.
				// Suite caseIDs [10, 11] and result ids ["11", "12"] give ["11"].
				for(Object suiteCaseId : suiteCaseIDs){
					for(Object resultCaseId: resultCaseIDs){
						if(suiteCaseId.toString().equals(resultCaseId.toString())){
							runCaseIds.add(resultCaseId.toString());
						}					
					}
				}
			
				run_obj.put("include_all", false);
				run_obj.put("case_ids", runCaseIds);
				// config_ids is sent only when GetConfigsIDs returns a non-empty list.
				if(CommonFunction.GetConfigsIDs().size() != 0){
					run_obj.put("config_ids", CommonFunction.GetConfigsIDs());				
				}
				runs.add(run_obj);
			
				// runs always holds one run here, so an entry is posted exactly when the suite
				// shares at least one case with the results.
				if(runs.size()!= 0 && runCaseIds.size() !=0){
					entry_obj.put("suite_id", ((JSONObject)suite_case).get("suiteID"));	
					entry_obj.put("case_ids", runCaseIds);
					entry_obj.put("runs", runs);
					entry_obj.put("include_all",false);
					if(CommonFunction.GetConfigsIDs().size() != 0){
						entry_obj.put("config_ids", CommonFunction.GetConfigsIDs());				
					}
					APIHelper.Client().sendPost("/add_plan_entry/" + planId, entry_obj);
				}
			}
		}		
	}
	
	/**
	 * Flattens the run ids of every entry's runs into one list, in entry order.
	 */
	private static ArrayList GetRunsIDArray(Object plan_id) throws IOException, APIException{
		JSONObject response = (JSONObject)APIHelper.Client().sendGet("/get_plan/" + plan_id);
		ArrayList runIDs = new ArrayList();
		
		JSONArray entries = (JSONArray) response.get("entries");
		for(Object run: entries){
			JSONArray runArr = (JSONArray)((JSONObject)run).get("runs");
			for(Object runItem: runArr){
				JSONObject runObj = (JSONObject) runItem;
				runIDs.add(runObj.get("id"));
			}
		}
		return runIDs;
	}
	
	/**
	 * Collects each run's config value in entry order. A plan with no entries gives an empty list.
	 */
	private static ArrayList GetRunsConfigs(Object plan_id) throws IOException, APIException{
		JSONObject response = (JSONObject)APIHelper.Client().sendGet("/get_plan/" + plan_id);
		ArrayList configs = new ArrayList();
		
		JSONArray entries = (JSONArray) response.get("entries");
		if(!entries.isEmpty()){
			for(Object run: entries){
				JSONArray runArr = (JSONArray)((JSONObject)run).get("runs");
				for(Object runItem: runArr){
					JSONObject runObj = (JSONObject) runItem;
					configs.add(runObj.get("config"));
				}
			}

		}

		return configs;
	}	
}
