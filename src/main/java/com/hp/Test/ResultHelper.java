/*
 * Turns local result files under Constants.FILEPATH into JSON result objects that carry a case id
 * and a status_id. Three parsers handle .trx, .data and .xml files. GetResult picks a parser by
 * extension and maps each outcome text to a status number, and GetAllResults and GetAllXMLResult
 * gather the results across files. The .trx path calls the API through CommonFunction to match
 * test names to case ids. The .data and .xml paths take the id from the test name's text after its
 * last 'C'.
 */
package com.hp.Test;

import com.google.common.io.Files;
import com.hp.testrail.APIException;
import com.hp.utility.CommonFunction;
import com.hp.utility.Constants;
import com.hp.utility.Log4j;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResultHelper extends Log4j{
	
	/**
	 * Collects the testName and outcome of each UnitTestResult element as title and result. No id
	 * is set here; GetResultFromTRX adds it.
	 */
	public static JSONArray ReadTRX(String filePath) throws ParserConfigurationException, IOException, SAXException{
		File file =new File(filePath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(file);
		
		document.getDocumentElement().normalize();
		JSONArray resultArray = new JSONArray(); 
		NodeList nList = document.getElementsByTagName("UnitTestResult");
		for (int i=0; i<nList.getLength();i++){
			Node node = nList.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE){
				Element eElement = (Element)node;

				JSONObject jsonObj = new JSONObject();	
				jsonObj.put("title", eElement.getAttribute("testName"));
				jsonObj.put("result", eElement.getAttribute("outcome"));
				resultArray.add(jsonObj);
				}
			}
		return resultArray;
	}
	
	/**
	 * file is a JSONObject holding name and path. For every section whose section_name equals the
	 * name, ignoring case, it keeps each TRX result whose title exactly equals a case title in
	 * that section and copies the case id into it. Results with no matching case are dropped.
	 */
	public static JSONArray GetResultFromTRX(String project_id, Object file) throws IOException, APIException, ParserConfigurationException, SAXException{
		JSONArray SubSections = CommonFunction.GetSubSections(project_id);
		JSONArray newResultArray = new JSONArray();
		String filename = ((JSONObject)file).get("name").toString();
		for(Object section: SubSections){
			if(((JSONObject)section).get("section_name").toString().toLowerCase().equals(filename.toLowerCase())){
				String suite_id = ((JSONObject)section).get("suite_id").toString();
				String section_id = ((JSONObject)section).get("id").toString();
				// The file is parsed again for each matching section.
				JSONArray resultArray = ReadTRX(((JSONObject)file).get("path").toString());
				for(Object result: resultArray){
					String resultName = ((JSONObject)result).get("title").toString();
					// Cases are fetched once per result, so the number of API calls grows with the
					// number of results.
					JSONArray caseArray = CommonFunction.GetTestCases(project_id, suite_id, section_id);
					for(Object cases : caseArray){
						if(((JSONObject) cases).get("title").toString().equals(resultName)){
							((JSONObject) result).put("id", ((JSONObject) cases).get("id"));
							newResultArray.add(result);
						}
					}
				}
			}
		}
		return newResultArray;
	}
	
	
	/**
	 * Reads activity elements in two passes. The first pass decides the configuration for the
	 * whole file, and the second pass builds the results.
	 */
	private static JSONArray GetResultFromData(String filePath) throws ParserConfigurationException, IOException, SAXException{
		File file =new File(filePath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(file);
		document.getDocumentElement().normalize();
		NodeList nList = document.getElementsByTagName("activity");

		// filter host
		boolean isHost = false;
		ArrayList<String> smartFolder = new ArrayList<String>();
		
		for(int j = 0; j<nList.getLength(); j++){
			Node node = nList.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE){
				Element eElement = (Element)node;
				if(eElement.getAttribute("type").equals("smart-folder"))
				smartFolder.add(eElement.getAttribute("displayName"));
			}
		}
		
		// If any smart-folder displayName contains "host" in any case, every test case in this
		// file gets config Host; otherwise every test case gets PC Client.
		for(String name : smartFolder){
			if(name.toLowerCase().contains("host")){
				isHost = true;
				break;
			}
		}
		
		JSONArray resultArray = new JSONArray(); 
		for (int i=0; i<nList.getLength();i++){
			Node node = nList.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE){
				Element eElement = (Element)node;
				if(eElement.getAttribute("type").equals("test-case")){
					JSONObject jsonObj = new JSONObject();					
					String title = eElement.getAttribute("displayName");
					// Takes the id from the text after the last 'C', so "Login_C1234" gives
					// "1234". A title with no 'C' makes lastIndexOf return -1, and the whole title
					// becomes the id.
					String id = title.substring(title.lastIndexOf("C")+1);							
					
					jsonObj.put("title", title);
					jsonObj.put("result", eElement.getAttribute("result"));
					jsonObj.put("id", id);
					if(isHost){
						jsonObj.put("config", "Host");
					}
					else{
						jsonObj.put("config", "PC Client");
					}
					resultArray.add(jsonObj);
				}				
				}
			}
		return resultArray;		
	}
	
	/**
	 * Reads the name and status of each test-method element.
	 */
	private static JSONArray GetResultFromXML(String filePath) throws ParserConfigurationException, IOException, SAXException{
		File file = new File(filePath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(file);
		
		document.getDocumentElement().normalize();
		JSONArray resultArray = new JSONArray(); 
		NodeList nList = document.getElementsByTagName("test-method");
		for (int i=0; i<nList.getLength();i++){
			Node node = nList.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE){
				Element eElement = (Element)node;
				//get the result string, which is after the last ".", if it end with number:
				JSONObject jsonObj = new JSONObject();
				String title = eElement.getAttribute("name");

				// Only names ending in a digit are kept. "com.x.Tests.Login_C42" gives the title
				// "Login_C42" and the id "42". An empty name makes charAt(-1) throw.
				if( Character.isDigit( title.charAt( title.length() - 1 ) ) ){					
					String id = title.substring(title.lastIndexOf("C")+1);							
					
					jsonObj.put("title", title.substring(title.lastIndexOf(".")+1));
					jsonObj.put("result", eElement.getAttribute("status"));
					jsonObj.put("id", id);
					resultArray.add(jsonObj);	
				}				
				}
			}
		return resultArray;
	}
	
	private static JSONArray GetResult(String project_id, File resultFile) throws ParserConfigurationException, APIException, SAXException, IOException{
		JSONArray resultArray = new JSONArray(); 
		
		// The extension is taken without its dot and compared case-sensitively, so "XML" falls
		// through to the log message.
		String extension = Files.getFileExtension(resultFile.getPath());
		if(extension.equals("trx")){
			JSONObject file = new JSONObject();
			// The section name is the part before the first underscore, so "Login_run1.trx" gives
			// "Login".
			file.put("name", resultFile.getName().split("_")[0]);
			file.put("path", resultFile.getPath());
			resultArray = GetResultFromTRX(project_id, file);			
		}
		else if(extension.equals("data")){
			resultArray = GetResultFromData(resultFile.getPath());				
		}
		
		else if(extension.equals("xml")){			
			resultArray = GetResultFromXML(resultFile.getPath());		
		}
		
		else{
			logger.info("Not a formatted result file");
		}
		
		if(resultArray.size()!=0){
		for(int i = 0; i< resultArray.size(); i++){
			JSONObject result = (JSONObject) resultArray.get(i);
			// "pass" or "success" anywhere in the text gives 1, exactly "skip" gives 2, and
			// anything else gives 5. For example, "Skipped" maps to 5 because it is not equal to
			// "skip", and an absent attribute read as an empty string also gives 5. The result key
			// is removed in every branch.
			if(result.get("result").toString().toLowerCase().contains("pass") |
					result.get("result").toString().toLowerCase().contains("success")){
				result.put("status_id", new Integer(1));
				result.remove("result");
			}
			else if(result.get("result").toString().toLowerCase().equals("skip")){
				result.put("status_id", new Integer(2));
				result.remove("result");
			}
			else{
				result.put("status_id", new Integer(5));
				result.remove("result");
			}
		}
		}

		return resultArray;
	}
	
	/**
	 * Gathers .data and .xml files but not .trx, and returns null rather than an empty array when
	 * no file is found.
	 */
	public static JSONArray GetAllResults() throws IOException, APIException, SAXException, ParserConfigurationException{
		JSONArray resultArray = new JSONArray();
		JSONArray resultFileArray = CommonFunction.GetResultFileArray(Constants.FILEPATH,".data");
		resultFileArray.addAll(CommonFunction.GetResultFileArray(Constants.FILEPATH,".xml"));
		if(resultFileArray.size() == 0){
			System.out.println("No result found!");
			return null;
		}
		for(Object file: resultFileArray){
			JSONObject fileObj = (JSONObject)file;
				// Each file entry is read only for its path.
				JSONArray result = GetResult(Constants.PROJECTID, new File(fileObj.get("path").toString()));
				resultArray.addAll(result);			
		}
		
		return resultArray;
	}

	/**
	 * Reads .xml files only and returns null when there are none. MarkResult and TestRunsHelper
	 * use this method.
	 */
	public static JSONArray GetAllXMLResult() throws ParserConfigurationException, APIException, SAXException, IOException{
		JSONArray resultFileArray = CommonFunction.GetResultFileArray(Constants.FILEPATH,".xml");
		if(resultFileArray.size() == 0){
			System.out.println("No result found!");
			return null;
		}
		JSONArray resultArray = new JSONArray();
		for(Object file: resultFileArray){
			JSONObject fileObj = (JSONObject)file;
			JSONArray result = GetResult(Constants.PROJECTID, new File(fileObj.get("path").toString()));
			resultArray.addAll(result);			
			}
		
		return resultArray;
		
	
		}
}
