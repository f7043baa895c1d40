/*
 * Feeds a flows JSON array to FlowsManager's static parser and checks that each "tab" entry
 * becomes a Flow and each other entry joins the flow its "z" field names.
 */
package com.hcl.cloudtools.nodered.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class FlowsManagerTest {

	@Test
	void tabsBecomeFlowsAndNodesJoinTheirTab() throws Exception {
		// The parsed flows are static, so they are cleared first to keep flows from other tests
		// out.
		FlowsManager.clearFlows();
		FlowsManager.parseJSONFlowsString("[{\"id\":\"t1\",\"type\":\"tab\",\"label\":\"Flow 1\"},"
				+ "{\"id\":\"n1\",\"type\":\"inject\",\"z\":\"t1\",\"name\":\"tick\"},"
				+ "{\"id\":\"n2\",\"type\":\"debug\",\"z\":\"t1\"},"
				+ "{\"id\":\"n3\",\"type\":\"debug\",\"z\":\"gone\"},"
				+ "{\"id\":\"t2\",\"type\":\"tab\",\"label\":\"Flow 2\"}]");

		Flow flow = FlowsManager.getFlow("t1");
		assertEquals("Flow 1", flow.getLabel());
		List<Node> nodes = flow.getNodes();
		// n3 points at tab "gone", which never appears, so only n1 and n2 join t1, in input order,
		// and no flow "gone" is created.
		assertEquals(2, nodes.size());
		assertEquals("inject", nodes.get(0).getType());
		assertEquals("tick", nodes.get(0).getName());
		assertEquals("t1", nodes.get(0).getFlowId());
		assertNull(nodes.get(1).getName());
		assertEquals(0, FlowsManager.getFlow("t2").getNodes().size());
		assertNull(FlowsManager.getFlow("gone"));
	}
}
