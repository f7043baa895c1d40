package com.hcl.cloudtools.nodered.core.model;

/**
 * A node of a Node-RED flow, with its type and optional name.
 */
public class Node {

	private String id;
	private String type;
	private String name;
	private Flow flow;
	private String flowId;

	public Node(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public void setFlow(Flow flow) {
		this.flow = flow;
	}

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}
}
