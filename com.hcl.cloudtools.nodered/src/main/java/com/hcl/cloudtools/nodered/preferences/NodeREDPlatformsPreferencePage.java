/*
 * Presents the configured Node-RED platforms as an editable table and keeps a working map of
 * PlatformData keyed by platform name in step with the rows. The text in column 0 of each row is
 * the key used to find that row's entry when editing, removing, setting the default or testing.
 * createContents builds the widgets and then loads stored preferences. performOk validates the map
 * and stores it, and performDefaults swaps it for a single default entry. The connection test and
 * the local server start run as background Jobs and report back on the UI thread, checking first
 * whether the widgets have been disposed.
 */
package com.hcl.cloudtools.nodered.preferences;

import com.hcl.cloudtools.nodered.core.Util;
import com.hcl.cloudtools.nodered.core.commands.NodeREDCommandHandler;
import com.hcl.cloudtools.nodered.core.prefs.PlatformData;
import com.hcl.cloudtools.nodered.core.prefs.PreferenceConstants;
import com.hcl.cloudtools.nodered.core.prefs.PreferencesManager;
import com.hcl.cloudtools.nodered.messages.Messages;
import com.hcl.cloudtools.nodered.ui.LicenseChecker;

import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for configuring Node-RED platforms.
 */
public class NodeREDPlatformsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String		ID							= "com.hcl.cloudtools.nodered.preferences.NodeREDPlatformsPreferencePage";

	Composite						container;
	Table							table;
	private Button					btnEdit;
	private Button					btnRemove;
	private Button					btnSetDefault;
	private Button					btnTestConn;
	private Button					btnStartServer;
	private Label					lblClickTheButton;

	/**
	 * Working copy of all platforms, keyed by name. initializeComponents replaces it wholesale
	 * with the stored preferences, and performOk stores it.
	 */
	private HashMap<String, PlatformData> platformDatas				= new HashMap<String, PlatformData>();

	/**
	 * Create the preference page.
	 */
	public NodeREDPlatformsPreferencePage() {
		setDescription(Messages.PLATFORM_PREFERENCES_DESC);
		setMessage(Messages.PLATFORM_PREFERENCES_MESSAGE);
	}

	/**
	 * Create contents of the preference page.
	 */
	@Override
	public Control createContents(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		// Two columns: the table on the left and the button group on the right, with the server
		// group below spanning both.
		container.setLayout(new GridLayout(2, false));

		// Check license before showing the page
		if (!LicenseChecker.isLicensed()) {
			// The page returns before the table or any button is built, so only the message label
			// appears and no stored platforms are loaded.
			MessageDialog.openError(container.getShell(), Messages.PLATFORM_ERROR, Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
			Label unLic = new Label(container, SWT.NONE);
			unLic.setText(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
			return container;
		}

		table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		table.setHeaderVisible(true);
		table.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Edit, Set Default and Test act on a single row, so they are enabled only when
				// exactly one row is selected. Remove handles any number of rows: selecting three
				// rows enables Remove alone.
				if (table.getSelectionCount() == 1) {
					btnEdit.setEnabled(true);
					btnSetDefault.setEnabled(true);
					btnTestConn.setEnabled(true);
				}
				else {
					btnEdit.setEnabled(false);
					btnSetDefault.setEnabled(false);
					btnTestConn.setEnabled(false);
				}

				if (table.getSelectionCount() >= 1) {
					btnRemove.setEnabled(true);
				}
				else {
					btnRemove.setEnabled(false);
				}
			}
		});

		TableColumn column1 = new TableColumn(table, SWT.NONE);
		column1.setWidth(200);
		column1.setText(Messages.PLATFORM_PREFERENCES_COLUMN1_NAME);
		TableColumn column2 = new TableColumn(table, SWT.NONE);
		column2.setWidth(200);
		column2.setText(Messages.PLATFORM_PREFERENCES_COLUMN2_NAME);
		TableColumn column3 = new TableColumn(table, SWT.NONE);
		column3.setWidth(100);
		column3.setText(Messages.PLATFORM_PREFERENCES_COLUMN3_NAME);

		Group grpButtons = new Group(container, SWT.NONE);
		grpButtons.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		grpButtons.setLayout(new GridLayout(1, false));

		Button btnAdd = new Button(grpButtons, SWT.NONE);
		btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnAdd.setText(Messages.PLATFORM_ADD_BTN_TXT);
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PlatformData pd = new PlatformData();
				HashMap<String, String> existingNamesUrls = new HashMap<String, String>();
				for (String key : platformDatas.keySet()) {
					existingNamesUrls.put(key, platformDatas.get(key).getUrl());
				}
				AddOrEditPlatformDialog dialog = new AddOrEditPlatformDialog(getShell(), existingNamesUrls, pd);
				dialog.create();

				// The dialog fills pd in place, so pd is read only after it closes.
				if (dialog.open() == Window.OK) {
					// The new row always shows not-default, whatever pd's own flag holds; Set
					// Default is needed to change it.
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(0, pd.getName());
					item.setText(1, pd.getUrl());
					item.setText(2, Messages.PLATFORM_DEFAULT_NO);
					platformDatas.put(pd.getName(), pd);
				}
			}
		});

		btnEdit = new Button(grpButtons, SWT.NONE);
		btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnEdit.setText(Messages.PLATFORM_EDIT_BTN_TXT);
		btnEdit.setEnabled(false);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// All selection-dependent buttons are switched off up front and stay off until the
				// selection changes, even if the dialog is cancelled.
				btnEdit.setEnabled(false);
				btnRemove.setEnabled(false);
				btnSetDefault.setEnabled(false);
				btnTestConn.setEnabled(false);
				TableItem ti = table.getSelection()[0];
				String name = ti.getText();
				PlatformData pd = platformDatas.get(name);
				HashMap<String, String> existingNamesUrls = new HashMap<String, String>();
				for (String key : platformDatas.keySet()) {
					existingNamesUrls.put(key, platformDatas.get(key).getUrl());
				}
				// The entry being edited is dropped from the snapshot so that its own name and URL
				// are not compared against itself.
				existingNamesUrls.remove(name);
				AddOrEditPlatformDialog dialog = new AddOrEditPlatformDialog(getShell(), existingNamesUrls, pd);
				dialog.create();
				// Called after create(), so the dialog's widgets exist, and before open().
				dialog.initializeComponents();

				if (dialog.open() == Window.OK) {
					// The old row is removed and a new one appended, so an edited platform moves
					// to the bottom of the table. Removing the old key before putting the new one
					// handles renames: renaming A to B leaves only B in the map, while an
					// unchanged name is simply re-added.
					table.remove(table.getSelectionIndex());
					platformDatas.remove(name);
					platformDatas.put(pd.getName(), pd);
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(0, pd.getName());
					item.setText(1, pd.getUrl());
					item.setText(2, pd.isDefault() ? Messages.PLATFORM_DEFAULT_YES : Messages.PLATFORM_DEFAULT_NO);
				}
			}
		});

		btnRemove = new Button(grpButtons, SWT.NONE);
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRemove.setEnabled(false);
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (table.getSelectionCount() == 0)
					return;
				btnEdit.setEnabled(false);
				btnRemove.setEnabled(false);
				btnSetDefault.setEnabled(false);
				btnTestConn.setEnabled(false);
				// Names are read before the rows are removed, because removing rows shifts the
				// indices and getItem would then return other rows.
				for (int indice : table.getSelectionIndices()) {
					String name = table.getItem(indice).getText(0);
					platformDatas.remove(name);
				}
				table.remove(table.getSelectionIndices());

			}
		});
		btnRemove.setText(Messages.PLATFORM_REMOVE_BTN_TXT);

		btnSetDefault = new Button(grpButtons, SWT.NONE);
		btnSetDefault.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnSetDefault.setEnabled(false);
		btnSetDefault.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem ti = table.getItem(table.getSelectionIndex());
				String selectionName = ti.getText(0);

				// Every row is cleared first, and then only the entry whose name matches the
				// selection is flagged, in both the map and the table.
				for (TableItem t : table.getItems()) {
					t.setText(2, Messages.PLATFORM_DEFAULT_NO);
				}

				for (PlatformData pd : platformDatas.values()) {
					if (pd.getName().equals(selectionName)) {
						pd.setDefault(true);
						ti.setText(2, Messages.PLATFORM_DEFAULT_YES);
					}
					else
						pd.setDefault(false);
				}
			}
		});

		btnSetDefault.setText(Messages.PLATFORM_SET_DEFAULT_BTN_TXT);

		btnTestConn = new Button(grpButtons, SWT.NONE);
		btnTestConn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnTestConn.setEnabled(false);
		btnTestConn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disabled while the test runs so it cannot be started twice; the UI callback
				// re-enables it.
				btnTestConn.setEnabled(false);
				Job job = new Job(NLS.bind(Messages.PLATFORM_TEST_CONNECTION_JOB, table.getItem(table.getSelectionIndex()).getText(0))) {

					String			errorMsg		= "";
					// These field initializers run on the UI thread when the Job is constructed.
					// They capture the selected platform before run() executes in the background,
					// where SWT forbids touching the table.
					String			selectionName	= table.getItem(table.getSelectionIndex()).getText(0);
					PlatformData	pd				= platformDatas.get(selectionName);

					@Override
					protected IStatus run(IProgressMonitor monitor) {
						String tkn = "";
						// A token is requested only when admin security is enabled. Otherwise tkn
						// stays empty and the flows request is made with the empty token.
						if(pd.isAdminEnabled()) {
							tkn = Util.getSecurityToken(pd.getUrl(), pd.getUser(), pd.getPwd());
							if (tkn == null || "".equals(tkn)) {
								errorMsg = Messages.PLATFORM_TEST_CONN_TKN_ERR;
							}
						}
						// Skipped if the token step failed, so only the first error is reported.
						if ("".equals(errorMsg)) {
							String flow = Util.getFlowsFromServer(pd.getUrl(), tkn);
							// A reply counts only when it looks like a JSON array: "[]" passes,
							// while "{}" or an empty body fails.
							if (flow == null || "".equals(flow) || !flow.startsWith("[") || !flow.endsWith("]")) {
								errorMsg = Messages.PLATFORM_TEST_CONN_FLOWS_ERR;
							}
						}
						// Dialogs and buttons may only be used on the UI thread, hence asyncExec.
						// The disposal checks cover the page being closed while the job was
						// running.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								if(!btnTestConn.isDisposed()) {
									btnTestConn.setEnabled(true);
								}
								if (!container.isDisposed()) {
									if ("".equals(errorMsg)) {
										MessageDialog.openConfirm(container.getShell(), Messages.PLATFORM_SUCCESS,
												Messages.PLATFORM_TEST_CONN_SUCCESS);
									}
									else {
										MessageDialog.openError(container.getShell(), Messages.PLATFORM_ERROR, errorMsg);
									}
								}
							}
						});
						// OK is returned even on failure, because the outcome is shown to the user
						// by the dialog.
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}
		});

		btnTestConn.setText(Messages.PLATFORM_TEST_CONN_BTN_TXT);

		// Two empty labels fill a whole row of the two-column grid, leaving a gap before the
		// server group.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Group grpServer = new Group(container, SWT.NONE);
		grpServer.setLayout(new GridLayout(2, false));
		grpServer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		grpServer.setText(Messages.PLATFORM_GROUP2_TITLE);

		lblClickTheButton = new Label(grpServer, SWT.NONE);
		lblClickTheButton.setText(Messages.PLATFORM_SERVER_LBL);

		// The filler label occupies the second column so that the button lands on the next row.
		new Label(grpServer, SWT.NONE);

		btnStartServer = new Button(grpServer, SWT.NONE);
		btnStartServer.setText(Messages.PLATFORM_SERVER_START);
		new Label(grpServer, SWT.NONE);
		btnStartServer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// If the default URL already answers, nothing is started and the user is told the
				// server is running.
				if (Util.validateURL(PreferenceConstants.PLATFORMS_DEFAULT_URL)) {
					MessageDialog.openInformation(container.getShell(), Messages.PLATFORM_GROUP2_TITLE,
							NLS.bind(Messages.PLATFORM_SERVER_RUNNING, PreferenceConstants.PLATFORMS_DEFAULT_URL));
				}
				else {
					btnStartServer.setEnabled(false);
					NodeREDCommandHandler.execute();
					Job job = new Job(Messages.PLATFORM_SERVER_STARTING) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							int i = 0;
							// Polls at most 30 times, sleeping 2 seconds after each failed check,
							// so it gives up after about 60 seconds. The counter is evaluated only
							// while the URL is still invalid, so a success ends the loop at once.
							// An interrupt is printed and polling continues.
							while (!Util.validateURL(PreferenceConstants.PLATFORMS_DEFAULT_URL) && i++ < 30) {
								try {
									Thread.sleep(2000); // waiting 60 sec
								}
								catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									if(!btnStartServer.isDisposed()) {
										btnStartServer.setEnabled(true);
									}
									if (!container.isDisposed()) {
										// The URL is checked once more here instead of reusing the
										// loop's result.
										if (Util.validateURL(PreferenceConstants.PLATFORMS_DEFAULT_URL)) {
											MessageDialog.openInformation(container.getShell(), Messages.PLATFORM_GROUP2_TITLE,
													NLS.bind(Messages.PLATFORM_SERVER_STARTED, PreferenceConstants.PLATFORMS_DEFAULT_URL));
										}
										else {
											MessageDialog.openError(container.getShell(), Messages.PLATFORM_GROUP2_TITLE,
													Messages.PLATFORM_SERVER_STARTING_FAILED);
										}
									}
								}
							});
							return Status.OK_STATUS;
						}
					};
					job.schedule();
				}
			}
		});
		initializeComponents();
		return container;
	}

	/**
	 * Replaces the working map with the stored preferences and adds one row per entry. The table
	 * must already exist, which is why this runs at the end of createContents. Rows follow the
	 * HashMap's iteration order, not any saved order.
	 */
	private void initializeComponents() {
		this.platformDatas = PreferencesManager.getPreferences();
		for (PlatformData pd : platformDatas.values()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, pd.getName());
			item.setText(1, pd.getUrl());
			item.setText(2, pd.isDefault() ? Messages.PLATFORM_DEFAULT_YES : Messages.PLATFORM_DEFAULT_NO);
		}
	}

	/**
	 * Save preferences
	 */
	@Override
	public boolean performOk() {

		boolean defaultFound = false;
		// An empty list counts as valid. Otherwise at least one entry must be flagged default; if
		// none is, an error is shown and returning false keeps the page open without saving.
		if (!platformDatas.isEmpty()) {
			for (PlatformData pd : platformDatas.values()) {
				if (pd.isDefault()) {
					defaultFound = true;
				}
			}
		}
		else {
			defaultFound = true;
		}
		if (!defaultFound) {
			MessageDialog.openError(container.getShell(), Messages.PLATFORM_ERROR, Messages.PLATFORM_DEFAULT_ERR);
			return false;
		}
		// Only here does the working copy reach PreferencesManager; add, edit, remove and
		// set-default change memory alone.
		PreferencesManager.storePreferences(this.platformDatas);
		return true;
	}

	@Override
	public void performDefaults() {
		// Resets only the working copy, and nothing is stored until performOk. The buttons are
		// disabled because the cleared table has no selection. The single entry created by
		// PreferencesManager is shown as default in its row, whatever its own flag holds.
		btnEdit.setEnabled(false);
		btnSetDefault.setEnabled(false);
		btnTestConn.setEnabled(false);
		btnRemove.setEnabled(false);
		table.removeAll();
		platformDatas.clear();

		PlatformData pd = PreferencesManager.createDefaultPlatformData();
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(0, pd.getName());
		item.setText(1, pd.getUrl());
		item.setText(2, Messages.PLATFORM_DEFAULT_YES);
		platformDatas.put(pd.getName(), pd);
	}

	@Override
	public void init(IWorkbench workbench) {
	}

}
