/*
 * Checks the uploader's jobs end to end. Before each test, a TestRailStub loaded from
 * stubs/seed.json listens on a system-chosen port and Constants point at it. After each test the
 * server stops and the proxy properties are cleared. Tests run Command.main with captured output,
 * then read the plans back through APIHelper's client or inspect the stub's data directly.
 * Constants fields are static, so each test sets what it relies on.
 */
package com.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.Test.MarkResult;
import com.hp.Test.ResultHelper;
import com.hp.utility.APIHelper;
import com.hp.utility.Constants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import testrail.TestRailStub;

// The jobs of the uploader, run against the TestRail stand-in of stubs/ on a free port of this machine.
public class CommandTest {
	private static final String RESULTS = "src/test/resources/results";
	private TestRailStub stub;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through server.getAddress().
		stub = new TestRailStub(0, "stubs/seed.json");
		Constants.URL = "http://localhost:" + stub.server.getAddress().getPort() + "/";
		Constants.USER = "uploader@example.com";
		Constants.PASSWORD = "secret";
		// Cleared because static Constants keep their values from one test to the next.
		Constants.CONFIGS = null;
	}

	@After
	public void stop() {
		// stop(0) closes the server without waiting, so the next test's stub starts fresh.
		stub.server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// what the call prints
	private static String Output(ThrowingRunnable call) throws Throwable {
		// Both streams go into one buffer and are restored in finally. A failing call therefore
		// still leaves System.out and System.err as they were, while its exception propagates.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setErr(new PrintStream(buffer, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	private static String Run(String... args) throws Throwable {
		return Output(() -> Command.main(args));
	}

	private static JSONObject Plan(String project, String name) throws Exception {
		// Reads are made without a proxy, whatever the last run used.
		Constants.PROXY = "false";
		for (Object plan : (JSONArray) APIHelper.Client().sendGet("/get_plans/" + project)) {
			if (((JSONObject) plan).get("name").equals(name)) {
				return (JSONObject) plan;
			}
		}
		return null;
	}

	// "case:status@config" of every test of the plan, sorted
	private static String Marked(String name) throws Exception {
		List<String> marked = new ArrayList<>();
		for (Object entry : (JSONArray) Plan("1", name).get("entries")) {
			for (Object run : (JSONArray) ((JSONObject) entry).get("runs")) {
				for (Object test : (JSONArray) APIHelper.Client().sendGet("/get_tests/" + ((JSONObject) run).get("id"))) {
					// For example, a test of case 101 with status_id 1 in a run without
					// configuration gives "101:1@null".
					marked.add(((JSONObject) test).get("case_id") + ":" + ((JSONObject) test).get("status_id") + "@" + ((JSONObject) run).get("config"));
				}
			}
		}
		Collections.sort(marked);
		return marked.toString();
	}

	@Test
	public void fewerThanFiveArgumentsPrintsUsage() throws Throwable {
		assertTrue(Run("1", RESULTS, "false", "Sprint 5").startsWith("Missing argument!"));
		// The seed holds one plan, so a size of 1 shows the short call added none.
		assertEquals(1, ((JSONArray) stub.data.get("plans")).size());
	}

	@Test
	public void marksXmlResultsIntoNewPlan() throws Throwable {
		assertTrue(Run("1", RESULTS, "false", "Sprint 5", "1.0.989.0").endsWith("Done!\n"));
		assertEquals("[101:1@null, 102:5@null, 201:2@null]", Marked("Sprint 5"));
		// The new plan is expected to carry milestone 2, the open milestone of project 1.
		assertEquals(2L, Plan("1", "Sprint 5").get("milestone_id"));
		for (Object result : (JSONArray) stub.data.get("results")) {
			assertEquals("1.0.989.0", ((JSONObject) result).get("version"));
		}
	}

	@Test
	public void configurationNamesGiveTheRunsTheirConfigurations() throws Throwable {
		Run("1", RESULTS, "false", "Sprint 5", "1.0", "Host,SysMAT");
		assertEquals("[101:1@Host, SysMAT, 102:5@Host, SysMAT, 201:2@Host, SysMAT]", Marked("Sprint 5"));
	}

	@Test
	public void proxyIsUsedOnlyWhenSetProxyIsTrue() throws Throwable {
		// A port bound and then closed has no listener. A proxied run must therefore fail with
		// ConnectException, while the run with "false" still reaches the server directly.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		assertTrue(Run("1", RESULTS, "true", "Sprint 5", "1.0").contains("ConnectException"));
		assertTrue(Run("1", RESULTS, "false", "Sprint 5", "1.0").endsWith("Done!\n"));
	}

	@Test
	public void allResultsReadDataAndXmlFiles() throws Throwable {
		Constants.PROJECTID = "1";
		Constants.FILEPATH = RESULTS;
		List<String> results = new ArrayList<>();
		for (Object result : ResultHelper.GetAllResults()) {
			JSONObject resultObj = (JSONObject) result;
			results.add(resultObj.get("id") + ":" + resultObj.get("status_id") + "@" + resultObj.get("config"));
		}
		Collections.sort(results);
		assertEquals("[101:1@Host, 101:1@null, 102:5@Host, 102:5@null, 103:1@PC Client, 201:2@null]", results.toString());
		// For src/test, GetAllResults is expected to give null rather than an empty array.
		Constants.FILEPATH = "src/test";
		assertNull(ResultHelper.GetAllResults());
	}

	@Test
	public void trxResultsGetTheIdsOfCasesOfTheSectionNamedLikeTheFile() throws Throwable {
		Constants.PROXY = "false";
		JSONObject file = new JSONObject();
		file.put("name", "Login");
		file.put("path", RESULTS + "/Login_results.trx");
		JSONArray results = ResultHelper.GetResultFromTRX("1", file);
		assertEquals(2, results.size());
		assertEquals(301L, ((JSONObject) results.get(0)).get("id"));
		assertEquals("Failed", ((JSONObject) results.get(1)).get("result"));
		assertEquals(302L, ((JSONObject) results.get(1)).get("id"));
	}

	@Test
	public void testMarkResultPrintsRun31028AndItsTests() throws Throwable {
		Constants.PROJECTID = "1";
		Constants.FILEPATH = RESULTS;
		Constants.PROXY = "false";
		Constants.PLANNAME = "Nightly";
		Constants.VERSION = "1.0";
		String printed = Output(() -> new MarkResult().test_markresult());
		assertTrue(printed.contains("\"id\":31028"));
		assertTrue(printed.contains("\"run_id\":31028"));
		assertTrue(printed.contains("\"status_id\":1"));
	}

	@Test
	public void existingPlanOfAnyCaseIsReusedWithoutAddingItsCasesAgain() throws Throwable {
		// The name differs only in case from "Nightly". A plan count still at 1 shows the existing
		// plan was matched instead of a new one being added.
		Run("1", RESULTS, "false", "NIGHTLY", "1.0");
		assertEquals(1, ((JSONArray) stub.data.get("plans")).size());
		assertEquals("[101:1@null, 102:5@null, 201:2@null]", Marked("Nightly"));
	}

	@Test
	public void emptyPlanNameMakesPlanNamedWithTodaysDate() throws Throwable {
		Run("1", RESULTS, "false", "", "1.0");
		// The format must match the name the uploader gives a plan when the plan name is empty.
		assertEquals("[101:1@null, 102:5@null, 201:2@null]", Marked(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
	}

	@Test
	public void planIsCreatedWithoutMilestoneWhenNoneIsOpen() throws Throwable {
		assertTrue(Run("2", RESULTS, "false", "Sprint 5", "1.0").endsWith("Done!\n"));
		// Project 2 is expected to have no open milestone, so the plan carries no milestone_id.
		assertNull(Plan("2", "Sprint 5").get("milestone_id"));
	}
}
