/*
 * Gathers what the uploader needs from disk and from TestRail: result files of a folder, and a
 * project's suites, sections, cases, current milestone and configuration ids. Each TestRail read
 * builds a new client through APIHelper, so Constants (URL, USER, PASSWORD, PROXY) must be set
 * first. Replies are cast to json-simple arrays of JSONObject. Per-suite lookups fetch get_suites
 * first, then send one more request for each suite.
 */
package com.hp.utility;

import com.hp.testrail.APIException;

import java.io.File;
import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CommonFunction {
	public static JSONArray GetResultFileArray(String folder, String extension){
		JSONArray fileArray = new JSONArray();
		File[] files = new File(folder).listFiles();
		if(files != null){
			for(File file: files){
				// Only regular files directly in the folder are taken, so subfolders are not
				// searched. The suffix test is case-sensitive. A missing or unreadable folder
				// gives an empty array, because listFiles then returns null.
				if(file.isFile() && file.getName().endsWith(extension)){
					JSONObject fileObj = new JSONObject();
					fileObj.put("path", file.getPath());
					fileArray.add(fileObj);
				}
			}
		}
		return fileArray;
	}

	private static JSONArray GetSuites(String projectId) throws IOException, APIException{
		return (JSONArray) APIHelper.Client().sendGet("/get_suites/" + projectId);
	}

	// every section of every suite of the project
	public static JSONArray GetSubSections(String projectId) throws IOException, APIException{
		JSONArray sectionArray = new JSONArray();
		for(Object suite: GetSuites(projectId)){
			Object suiteId = ((JSONObject) suite).get("id");
			// Filters are appended with "&", e.g. /get_sections/1&suite_id=3, because the base URL
			// already holds the "?".
			for(Object section: (JSONArray) APIHelper.Client().sendGet("/get_sections/" + projectId + "&suite_id=" + suiteId)){
				JSONObject sectionObj = new JSONObject();
				sectionObj.put("section_name", ((JSONObject) section).get("name"));
				sectionObj.put("suite_id", suiteId);
				sectionObj.put("id", ((JSONObject) section).get("id"));
				sectionArray.add(sectionObj);
			}
		}
		return sectionArray;
	}

	public static JSONArray GetTestCases(String projectId, String suiteId, String sectionId) throws IOException, APIException{
		return (JSONArray) APIHelper.Client().sendGet("/get_cases/" + projectId + "&suite_id=" + suiteId + "&section_id=" + sectionId);
	}

	// the case ids of each suite of the project: "suiteID", "caseIDs"
	public static JSONArray GetCasesByFilter(String projectId) throws IOException, APIException{
		JSONArray suiteArray = new JSONArray();
		for(Object suite: GetSuites(projectId)){
			Object suiteId = ((JSONObject) suite).get("id");
			JSONArray caseIDs = new JSONArray();
			for(Object testCase: (JSONArray) APIHelper.Client().sendGet("/get_cases/" + projectId + "&suite_id=" + suiteId)){
				caseIDs.add(((JSONObject) testCase).get("id"));
			}
			JSONObject suiteObj = new JSONObject();
			suiteObj.put("suiteID", suiteId);
			suiteObj.put("caseIDs", caseIDs);
			suiteArray.add(suiteObj);
		}
		return suiteArray;
	}

	// the first milestone of the project not completed; 0, which TestRail refuses, when there is none
	public static long GetCurrentMileStoneID(String projectId) throws IOException, APIException{
		for(Object milestone: (JSONArray) APIHelper.Client().sendGet("/get_milestones/" + projectId)){
			// Boolean.TRUE.equals treats a missing is_completed as open. The first open milestone
			// in the order of TestRail's reply wins.
			if(!Boolean.TRUE.equals(((JSONObject) milestone).get("is_completed"))){
				// json-simple parses whole numbers as Long, hence the cast.
				return (Long) ((JSONObject) milestone).get("id");
			}
		}
		return 0;
	}

	// the ids of the configurations named in Constants.CONFIGS, e.g. "Host,SysMAT"
	public static JSONArray GetConfigsIDs() throws IOException, APIException{
		JSONArray configIDs = new JSONArray();
		if(Constants.CONFIGS == null || Constants.CONFIGS.isEmpty()){
			return configIDs;
		}
		// The project comes from Constants.PROJECTID, not from an argument, so it must be set
		// before this call.
		JSONArray groups = (JSONArray) APIHelper.Client().sendGet("/get_configs/" + Constants.PROJECTID);
		for(String name: Constants.CONFIGS.split(",")){
			for(Object group: groups){
				for(Object config: (JSONArray) ((JSONObject) group).get("configs")){
					// Each name is trimmed, so "Host, SysMAT" also works. A name found in several
					// groups adds each match, and an unknown name adds nothing. Ids follow the
					// order of the names.
					if(((JSONObject) config).get("name").equals(name.trim())){
						configIDs.add(((JSONObject) config).get("id"));
					}
				}
			}
		}
		return configIDs;
	}
}
