/*
 * Stand-in for IBM's command-line framework, which no registry serves: a command holds the command
 * line that CLICommandLoader read from its .clicmd file.
 */
package com.ibm.etools.cli.core;

public abstract class AbstractCommand {

	String commandLine;
}
