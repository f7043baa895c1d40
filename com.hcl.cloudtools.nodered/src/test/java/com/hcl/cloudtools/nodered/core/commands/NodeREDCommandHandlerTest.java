/*
 * Checks that the command handler starts a node-red process that answers on port 1880, then ends
 * every child process that appeared after the call.
 */
package com.hcl.cloudtools.nodered.core.commands;

import static com.hcl.cloudtools.nodered.ui.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hcl.cloudtools.nodered.core.Util;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Needs node-red on the PATH and port 1880 free.
 */
class NodeREDCommandHandlerTest {

	@Test
	void startsNodeRedOnTheDefaultPort() throws Exception {
		// Fails first if something already answers on 1880, since the wait below could then pass
		// without the handler.
		assertFalse(Util.validateURL("http://localhost:1880"), "port 1880 is in use");
		Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
		NodeREDCommandHandler.execute();
		try {
			waitUntil("Node-RED answers on port 1880", () -> Util.validateURL("http://localhost:1880"));
		} finally {
			// Children present before execute are left alone, and join waits for each new one to
			// exit so the port is free again.
			ProcessHandle.current().children().filter(p -> !before.contains(p)).forEach(p -> {
				p.destroy();
				p.onExit().join();
			});
		}
	}
}
