/*
 * Builds an in-memory model of Node-RED flows from the JSON array a server returns. getFlows looks
 * up the platform's stored credentials, asks for a token only when admin access is on and a user
 * is set, downloads the flows and parses them into one static list shared by every caller. Each
 * parse appends to that list, and clearFlows empties it.
 */
package com.hcl.cloudtools.nodered.core.model;

import com.hcl.cloudtools.nodered.core.Util;
import com.hcl.cloudtools.nodered.core.prefs.PlatformData;
import com.hcl.cloudtools.nodered.core.prefs.PreferencesManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FlowsManager {

	private static List<Flow> flows = new ArrayList<Flow>();

	public FlowsManager() {
		
	}
	
	public static void addFlow(Flow flow) {
		flows.add(flow);
	}

	public static void clearFlows() {
		flows.clear();
	}

	public static List<Flow> getFlows(String url) throws IOException {
		PlatformData pd = PreferencesManager.getPlatformDataByUrl(url);
		String tkn = "";
		
		if (pd.isAdminEnabled() && !"".equals(pd.getUser())) {
			tkn = Util.getSecurityToken(url, pd.getUser(), pd.getPwd());
		}
		
		String flowsStrServer = Util.getFlowsFromServer(url, tkn);

		parseJSONFlowsString(flowsStrServer);
		return flows;
	}

	/**
	 * Linear search in which the first flow with an equal id wins; null means no flow has that id.
	 */
	public static Flow getFlow(String id) {

		for (Flow flow : flows) {
			if (flow.getId().equals(id)) {
				return flow;
			}
		}

		return null;
	}

	/**
	 * Entries of type "tab" become flows, and every other entry becomes a node attached through
	 * its "z" field to a flow that was parsed earlier.
	 */
	public static void parseJSONFlowsString(String jsonStr) throws IOException {
		JSONArray flowArray = JSONArray.parse(jsonStr);
		for (Iterator iterator = flowArray.iterator(); iterator.hasNext();) {
			JSONObject flowJson = (JSONObject) iterator.next();
			if (flowJson.get("type").equals("tab")) {
				String id = (String) flowJson.get("id");
				String label = (String) flowJson.get("label");
				Flow flow = new Flow(id, label);
				addFlow(flow);
			} else {
				String flowId = (String) flowJson.get("z");
				// A node whose tab appears later in the array, or not at all, is dropped.
				Flow flow = getFlow(flowId);
				if (flow != null) {
					Node node = new Node((String) flowJson.get("id"), (String) flowJson.get("type"));
					node.setFlow(flow);
					node.setFlowId(flowId);
					if (flowJson.containsKey("name")) {
						node.setName((String) flowJson.get("name"));
					}
					flow.addNode(node);
				}
			}
		}
	}
	
}
