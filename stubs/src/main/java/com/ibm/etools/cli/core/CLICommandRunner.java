/*
 * Stand-in for IBM's command-line framework, which no registry serves: runs a loaded command as an
 * OS process in a background Job, which ends with the process and stops it when cancelled.
 */
package com.ibm.etools.cli.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CLICommandRunner {

	private static final CLICommandRunner INSTANCE = new CLICommandRunner();

	public static CLICommandRunner getInstance() {
		return INSTANCE;
	}

	public void schedule(AbstractCommand command, String[] args) {
		List<String> commandLine = new ArrayList<String>(Arrays.asList(command.commandLine.split("\\s+")));
		if (args != null) {
			commandLine.addAll(Arrays.asList(args));
		}
		new Job(command.commandLine) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					Process process = new ProcessBuilder(commandLine).inheritIO().start();
					while (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
						if (monitor.isCanceled()) {
							process.destroy();
							return Status.CANCEL_STATUS;
						}
					}
					return Status.OK_STATUS;
				} catch (IOException | InterruptedException e) {
					return Status.error("Cannot run " + command.commandLine, e);
				}
			}
		}.schedule();
	}
}
