// TestRail stand-in: a small in-memory server of the TestRail API v2 calls that this program makes,
// loaded from a JSON seed file (stubs/seed.json). Not TestRail: only these calls, no paging, no other checks.
// Start: java -cp <the runnable jar> stubs/testrail/TestRailStub.java <port> <seed file>
package testrail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TestRailStub {
	// list calls: the table they read and the field that the id in the uri is matched to
	private static final Map<String, String[]> LISTS = Map.of("get_suites", new String[] {"suites", "project_id"},
			"get_sections", new String[] {"sections", "project_id"}, "get_cases", new String[] {"cases", "project_id"},
			"get_milestones", new String[] {"milestones", "project_id"}, "get_configs", new String[] {"configs", "project_id"},
			"get_plans", new String[] {"plans", "project_id"}, "get_tests", new String[] {"tests", "run_id"});

	public final JSONObject data;
	public final HttpServer server;

	public TestRailStub(int port, String seedFile) throws IOException {
		try (FileReader reader = new FileReader(seedFile, StandardCharsets.UTF_8)) {
			data = (JSONObject) JSONValue.parse(reader);
		}
		for (Object plan : table("plans")) {
			for (Object entry : (JSONArray) ((JSONObject) plan).get("entries")) {
				table("runs").addAll((JSONArray) ((JSONObject) entry).get("runs"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new TestRailStub(Integer.parseInt(args[0]), args[1]);
		System.out.println("TestRail stand-in at http://localhost:" + args[0] + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		String auth = data.get("user") + ":" + data.get("password");
		if (!("Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))
				.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			answer = error("Authentication failed: invalid or missing user/password.");
		} else {
			try {
				Object body = JSONValue.parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
				answer = answer(exchange.getRequestURI().getQuery(), (JSONObject) body);
			} catch (RuntimeException e) {
				status = 400;
				answer = error(e.getMessage());
			}
		}
		byte[] bytes = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// uri: /api/v2/<call>/<id>[&field=value...]
	private Object answer(String uri, JSONObject body) {
		if (uri == null || !uri.startsWith("/api/v2/")) {
			throw new IllegalArgumentException("Unknown method");
		}
		String[] parts = uri.substring(8).split("&");
		String call = parts[0].substring(0, parts[0].indexOf('/'));
		long id = Long.parseLong(parts[0].substring(call.length() + 1));
		String[] list = LISTS.get(call);
		if (list != null) {
			if (call.equals("get_tests")) {
				find("runs", id);
			}
			JSONArray found = new JSONArray();
			for (Object item : table(list[0])) {
				boolean match = number(((JSONObject) item).get(list[1])) == id;
				for (int i = 1; i < parts.length; i++) {
					String[] field = parts[i].split("=");
					match &= number(((JSONObject) item).get(field[0])) == Long.parseLong(field[1]);
				}
				if (match) {
					found.add(item);
				}
			}
			return found;
		}
		switch (call) {
		case "get_plan":
			return find("plans", id);
		case "get_run":
			return find("runs", id);
		case "add_plan":
			return addPlan(id, body);
		case "add_plan_entry":
			return addPlanEntry(find("plans", id), body);
		case "add_result":
			JSONObject test = find("tests", id);
			test.put("status_id", body.get("status_id"));
			// Only status_id and version are stored here. TestRail also keeps other fields of the
			// body, such as comment, elapsed and defects.
			return add("results", "test_id", id, "status_id", body.get("status_id"), "version", body.get("version"));
		default:
			throw new IllegalArgumentException("Unknown method " + call);
		}
	}

	private JSONObject addPlan(long projectId, JSONObject body) {
		Object milestoneId = body.get("milestone_id");
		if (milestoneId != null && number(find("milestones", number(milestoneId)).get("project_id")) != projectId) {
			throw new IllegalArgumentException("Field :milestone_id is not a valid milestone.");
		}
		// Only name and milestone_id are kept, so the plan always starts empty. TestRail's
		// add_plan also creates any entries sent in the body.
		return add("plans", "project_id", projectId, "name", body.get("name"), "milestone_id", milestoneId, "entries", new JSONArray());
	}

	// one run per item of "runs", each with an untested test per case id
	private JSONObject addPlanEntry(JSONObject plan, JSONObject body) {
		JSONArray runs = new JSONArray();
		for (Object item : (JSONArray) body.get("runs")) {
			JSONArray configIds = (JSONArray) ((JSONObject) item).getOrDefault("config_ids", new JSONArray());
			List<String> names = new ArrayList<>();
			for (Object group : table("configs")) {
				for (Object config : (JSONArray) ((JSONObject) group).get("configs")) {
					if (configIds.contains(((JSONObject) config).get("id"))) {
						names.add((String) ((JSONObject) config).get("name"));
					}
				}
			}
			JSONObject run = add("runs", "plan_id", plan.get("id"), "suite_id", body.get("suite_id"), "config_ids", configIds,
					"config", names.isEmpty() ? null : String.join(", ", names));
			// case_ids is always used and include_all is ignored. TestRail adds every case of the
			// suite unless include_all is false.
			for (Object caseId : (JSONArray) ((JSONObject) item).get("case_ids")) {
				JSONObject testCase = find("cases", number(caseId));
				add("tests", "run_id", run.get("id"), "case_id", testCase.get("id"), "title", testCase.get("title"), "status_id", 3L);
			}
			runs.add(run);
		}
		JSONObject entry = new JSONObject();
		// Entry ids here are the entry count plus one. TestRail gives plan entries GUID-like
		// string ids.
		entry.put("id", String.valueOf(((JSONArray) plan.get("entries")).size() + 1));
		entry.put("suite_id", body.get("suite_id"));
		entry.put("runs", runs);
		((JSONArray) plan.get("entries")).add(entry);
		return entry;
	}

	private JSONArray table(String name) {
		return (JSONArray) data.computeIfAbsent(name, key -> new JSONArray());
	}

	private JSONObject find(String table, long id) {
		for (Object item : table(table)) {
			if (number(((JSONObject) item).get("id")) == id) {
				return (JSONObject) item;
			}
		}
		throw new IllegalArgumentException("Field :" + table + " id " + id + " is not a valid ID.");
	}

	// a new item with the next id of its table and the given fields
	private JSONObject add(String table, Object... fields) {
		long id = 0;
		for (Object item : table(table)) {
			id = Math.max(id, number(((JSONObject) item).get("id")));
		}
		JSONObject item = new JSONObject();
		item.put("id", id + 1);
		for (int i = 0; i < fields.length; i += 2) {
			item.put(fields[i], fields[i + 1]);
		}
		table(table).add(item);
		return item;
	}

	private static long number(Object value) {
		return Long.parseLong(String.valueOf(value));
	}

	private static JSONObject error(String message) {
		JSONObject error = new JSONObject();
		error.put("error", message);
		return error;
	}
}
