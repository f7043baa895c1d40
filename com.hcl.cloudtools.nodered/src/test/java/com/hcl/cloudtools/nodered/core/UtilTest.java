/*
 * Runs the static admin API calls against the two local node-red servers from TestSupport: flows
 * without auth, a token login on the secured server, and a closed port, where each call gives null
 * or false instead of throwing.
 */
package com.hcl.cloudtools.nodered.core;

import static com.hcl.cloudtools.nodered.ui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin API calls, as the Explorer and the page's Test Connection job make them.
 */
class UtilTest {

	@BeforeAll
	static void nodeRed() throws Exception {
		// Starts the servers only on the first call in the JVM, so the classes that call it share
		// them.
		startNodeRed();
	}

	@Test
	void flowsWithoutAuth() {
		assertTrue(Util.validateURL(OPEN_URL));
		// An empty token adds no Authorization header, and the body is the raw JSON text, so a
		// substring match finds the tab label.
		assertTrue(Util.getFlowsFromServer(OPEN_URL, "").contains("\"label\":\"Sensors\""));
	}

	@Test
	void adminAuthNeedsTheRightPassword() {
		String token = Util.getSecurityToken(SECURED_URL, USER, PASSWORD);
		String flows = Util.getFlowsFromServer(SECURED_URL, token);
		assertTrue(flows.startsWith("[") && flows.endsWith("]") && flows.contains("Alerts"), flows);

		// A wrong password gives null, and so does a flows request to the secured server without a
		// token.
		assertNull(Util.getSecurityToken(SECURED_URL, USER, "wrong"));
		assertNull(Util.getFlowsFromServer(SECURED_URL, ""));
	}

	@Test
	void closedPortIsNotValid() {
		assertFalse(Util.validateURL(CLOSED_URL));
		assertNull(Util.getSecurityToken(CLOSED_URL, USER, PASSWORD));
	}
}
