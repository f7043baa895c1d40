/*
 * Drives the platforms preference page and the add or edit platform dialog without blocking the
 * test thread. The page test opens the preference dialog and uses a repeating display timer to
 * find the error dialog the page raises, record its message and close it, then checks that the
 * page holds only the error label. The dialog tests type into the dialog's text fields, check
 * after each entry which error shows and whether the default button is enabled, then press OK and
 * read the PlatformData the dialog filled.
 */
package com.hcl.cloudtools.nodered.preferences;

import static com.hcl.cloudtools.nodered.ui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.cloudtools.nodered.core.prefs.PlatformData;
import com.hcl.cloudtools.nodered.messages.Messages;

import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

class PlatformsPreferencesTest {

	/**
	 * Parent shell for the preference dialog, taken from the workbench window when the test
	 * instance is created.
	 */
	private final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

	@Test
	void unlicensedPageShowsTheErrorAndNothingElse() throws Exception {
		Display display = shell.getDisplay();
		boolean[] errorShown = { false };
		// The error dialog can open inside dialog.open(), so a timer polls every 100 ms for a
		// shell titled PLATFORM_ERROR, records whether one of its labels shows the unlicensed
		// message, closes it and stops rescheduling.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell open : display.getShells()) {
					if (Messages.PLATFORM_ERROR.equals(open.getText())) {
						errorShown[0] = find(open, Label.class).stream().anyMatch(l -> Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE.equals(l.getText()));
						open.close();
						return;
					}
				}
				// Reschedules itself while no such shell is open.
				display.timerExec(100, this);
			}
		});
		String id = NodeREDPlatformsPreferencePage.ID;
		// The one-element filter array shows only this page in the dialog.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, id, new String[] { id }, null);
		// Non-blocking, so open returns and waitUntil can pump the events that run the timer.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			waitUntil("the error dialog is closed", () -> errorShown[0]);
			Control page = ((PreferencePage) dialog.getSelectedPage()).getControl();
			// No Table on the page means it built only the error content.
			assertTrue(find(page, Table.class).isEmpty());
			assertTrue(find(page, Label.class).stream().anyMatch(l -> Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE.equals(l.getText())));
		} finally {
			dialog.close();
		}
	}

	/**
	 * The map holds one existing name and URL for the dialog's duplicate checks; create builds the
	 * shell without opening it.
	 */
	private static AddOrEditPlatformDialog open(PlatformData pd, String existingName, String existingUrl) {
		HashMap<String, String> existing = new HashMap<String, String>();
		existing.put(existingName, existingUrl);
		AddOrEditPlatformDialog dialog = new AddOrEditPlatformDialog(null, existing, pd);
		dialog.setBlockOnOpen(false);
		dialog.create();
		return dialog;
	}

	/**
	 * Setting the text triggers the dialog's validation; the button must be enabled exactly when
	 * no error shows, and value is the assertion message.
	 */
	private static void expect(AddOrEditPlatformDialog dialog, Text text, String value, String error) {
		text.setText(value);
		assertEquals(error, dialog.getErrorMessage(), value);
		assertEquals(error == null, dialog.getShell().getDefaultButton().isEnabled(), value);
	}

	private static void checkAdmin(AddOrEditPlatformDialog dialog, boolean enabled) {
		// The admin toggle is found as the first button with the CHECK style in the shell.
		Button admin = find(dialog.getShell(), Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().orElseThrow();
		admin.setSelection(enabled);
		// setSelection sends no event, so Selection is sent by hand to run the dialog's listener.
		admin.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void addDialogChecksNameAndUrlInOrderAndFillsThePlatform() {
		PlatformData pd = new PlatformData();
		AddOrEditPlatformDialog dialog = open(pd, "Local", "http://localhost:1880");
		dialog.open();
		// Texts come in widget-tree order: name, URL, then admin user and password.
		List<Text> texts = find(dialog.getShell(), Text.class);
		Text name = texts.get(0);
		Text url = texts.get(1);
		// With both fields empty, OK starts disabled.
		assertFalse(dialog.getShell().getDefaultButton().isEnabled());

		// The name is checked first: any URL gives the name error while the name is empty.
		expect(dialog, url, "x", Messages.PLATFORM_ENTER_NAME_ERR);
		expect(dialog, url, "", Messages.PLATFORM_ENTER_NAME_ERR);
		expect(dialog, name, "Local", Messages.PLATFORM_ENTER_URL_ERR);
		// With name "Local" and its URL both taken, only the duplicate name is reported; renaming
		// to "Remote" then shows the duplicate URL.
		expect(dialog, url, "http://localhost:1880", NLS.bind(Messages.PLATFORM_DUP_NAME, "Local"));
		expect(dialog, name, "Remote", NLS.bind(Messages.PLATFORM_DUP_URL, "http://localhost:1880"));
		// A value with no http scheme gives the protocol error, a file URL the invalid error, and
		// a new http URL with a new name clears every error.
		expect(dialog, url, "localhost:1881", Messages.PLATFORM_URL_INVALID_PROTOCOL_ERR);
		expect(dialog, url, "file:/tmp", Messages.PLATFORM_URL_INVALID_ERR);
		expect(dialog, url, "http://remote:1880", null);

		checkAdmin(dialog, true);
		texts.get(2).setText(USER);
		texts.get(3).setText(PASSWORD);
		// Called directly, it copies the fields into pd.
		dialog.okPressed();

		assertEquals("Remote", pd.getName());
		assertEquals("http://remote:1880", pd.getUrl());
		assertTrue(pd.isAdminEnabled());
		assertEquals(USER, pd.getUser());
		assertEquals(PASSWORD, pd.getPwd());
	}

	@Test
	void editDialogClearsTheCredentialsWhenAdminIsUnchecked() {
		PlatformData pd = platform("Secured", SECURED_URL, true, true);
		AddOrEditPlatformDialog dialog = open(pd, "Local", "http://localhost:1880");
		// Fills the fields from pd before opening; no error shows since "Secured" and its URL
		// differ from the existing "Local" entry.
		dialog.initializeComponents();
		dialog.open();
		assertNull(dialog.getErrorMessage());
		List<Text> texts = find(dialog.getShell(), Text.class);
		assertEquals(USER, texts.get(2).getText());

		checkAdmin(dialog, false);
		// With admin unchecked, the user and password are saved as empty strings, not kept.
		dialog.okPressed();

		assertEquals("Secured", pd.getName());
		assertFalse(pd.isAdminEnabled());
		assertEquals("", pd.getUser());
		assertEquals("", pd.getPwd());
	}
}
