/*
 * Starts a Node-RED server by loading the start command definition from this plug-in's
 * StartNodeRED.clicmd file and handing it to the shared CLI command runner, which schedules it.
 */
package com.hcl.cloudtools.nodered.core.commands;

import com.hcl.cloudtools.nodered.core.Activator;
import com.ibm.etools.cli.core.CLICommandLoader;
import com.ibm.etools.cli.core.CLICommandRunner;

import org.eclipse.core.runtime.CoreException;

public class NodeREDCommandHandler {

	public static void execute() {
		NodeREDServerStartCommand command = getCommand();

		CLICommandRunner runner = CLICommandRunner.getInstance();
		runner.schedule(command, null);
	}

	/**
	 * On a CoreException the error status is written to the plug-in log and null is returned.
	 */
	private static NodeREDServerStartCommand getCommand() {
		String relativePath = "$os$/StartNodeRED.clicmd";
		NodeREDServerStartCommand command = null;
		try {
			command = (NodeREDServerStartCommand) CLICommandLoader.getInstance().load("com.hcl.cloudtools.nodered.core", relativePath, NodeREDServerStartCommand.class);
		} catch (CoreException coreEx) {
			Activator.getDefault().getLog().log(coreEx.getStatus());
		}
		return command;
	}

}
