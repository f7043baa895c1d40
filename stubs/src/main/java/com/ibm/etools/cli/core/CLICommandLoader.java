/*
 * Stand-in for IBM's command-line framework, which no registry serves: loads a command from a
 * .clicmd file of a bundle, whose text is the command line to run.
 */
package com.ibm.etools.cli.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class CLICommandLoader {

	private static final CLICommandLoader INSTANCE = new CLICommandLoader();

	public static CLICommandLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads relativePath, with $os$ replaced by the running OS, from the bundle and returns a new
	 * instance of type holding its text.
	 */
	public AbstractCommand load(String bundleId, String relativePath, Class<? extends AbstractCommand> type) throws CoreException {
		String path = relativePath.replace("$os$", Platform.getOS());
		URL url = Platform.getBundle(bundleId).getEntry(path);
		if (url == null) {
			throw new CoreException(Status.error("Command file " + path + " not found in " + bundleId));
		}
		try (InputStream in = url.openStream()) {
			AbstractCommand command = type.getDeclaredConstructor().newInstance();
			command.commandLine = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			return command;
		} catch (IOException | ReflectiveOperationException e) {
			throw new CoreException(Status.error("Cannot load command file " + path, e));
		}
	}
}
