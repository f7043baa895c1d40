/*
 * Type that CLICommandLoader creates for the Node-RED start command definition.
 */
package com.hcl.cloudtools.nodered.core.commands;

import com.ibm.etools.cli.core.AbstractCommand;

public class NodeREDServerStartCommand extends AbstractCommand {

}
