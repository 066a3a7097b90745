/*
 * Copies five or six positional command-line arguments into the shared static settings in
 * Constants, then runs the result upload and prints "Done!" when it finishes without an exception.
 */
package com.hp;

import com.hp.Test.MarkResult;
import com.hp.testrail.APIException;
import com.hp.utility.Constants;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Command {
	public static void main(String[] args)
    {
       // With fewer than five arguments only the usage text is printed and nothing is uploaded.
       if(args.length >= 5){
    	   
    	  Constants.PROJECTID = args[0];
    	  Constants.FILEPATH = args[1];
    	  Constants.PROXY = args[2];
    	  Constants.PLANNAME = args[3];
    	  //Version needed
    	  Constants.VERSION = args[4];
    	  // CONFIGS is set only when there are exactly six arguments, so a seventh or later
    	  // argument leaves it unset.
    	  if(args.length == 6){
    		  Constants.CONFIGS = args[5];
    	  }
    	  
    	  // Each checked exception is printed as a stack trace and the program ends without
    	  // printing "Done!".
    	  try {
  			MarkResult.markResult();
  			System.out.println("Done!");
  		} catch (ParserConfigurationException e) {
  			e.printStackTrace();
  		} catch (APIException e) {
  			e.printStackTrace();
  		} catch (SAXException e) {
  			e.printStackTrace();
  		} catch (IOException e) {
  			e.printStackTrace();
  		}   	  
       }
       else {
    	   System.out.print("Missing argument! Please run the jar with these information in order:\nProject_ID: e.g. 30 \nTest_Result_Path: e.g. C:\\temp\nSetProxy: e.g. true \nPlanName:e.g. HostMAT, if plan name leave empty will create plan with current date.\nVersion:e.g. 1.0.989.0\nConfigure: e.g. Cliet/Host,SysMAT  (optional)\n");
       }
       
	}
}
