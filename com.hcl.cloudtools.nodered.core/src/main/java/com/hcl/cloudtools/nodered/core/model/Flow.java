package com.hcl.cloudtools.nodered.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Node-RED flow (a tab of the editor) and the nodes on it.
 */
public class Flow {

	private String id;
	private String label;
	private List<Node> nodes = new ArrayList<Node>();

	public Flow(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void addNode(Node node) {
		nodes.add(node);
	}

	public List<Node> getNodes() {
		return nodes;
	}
}
