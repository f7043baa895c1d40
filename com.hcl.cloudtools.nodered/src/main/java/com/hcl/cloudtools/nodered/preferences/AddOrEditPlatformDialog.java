/*
 * Runs a resizable dialog that edits one PlatformData in place: its name, its URL and optional
 * admin credentials. Each change to the name or URL runs update(), which checks the input against
 * the map of existing names and URLs and then parses the URL; it shows one error and enables OK
 * only when every check passes. Pressing OK writes all fields back into the same PlatformData
 * object. initializeComponents reads widgets and the OK button, so it must be called only after
 * create() has built both.
 */
package com.hcl.cloudtools.nodered.preferences;

import com.hcl.cloudtools.nodered.core.prefs.PlatformData;
import com.hcl.cloudtools.nodered.messages.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddOrEditPlatformDialog extends TitleAreaDialog {

	private Text txtPlatformName;
	private Text txtPlatformURL;
	private Button chkEnabled;
	private Label lblUser;
	private Text txtUser;
	private Label lblPwd;
	private Text txtPwd;
	private PlatformData pd;
	/**
	 * Maps each existing platform name to its URL. Any entry whose key equals the typed name, or
	 * whose value equals the typed URL, blocks OK.
	 */
	private HashMap<String, String> existingNamesUrls;

	/**
	 * The dialog keeps a reference to pd rather than a copy, so okPressed changes the caller's
	 * object directly.
	 */
	public AddOrEditPlatformDialog(Shell parentShell, HashMap<String, String> existingNamesUrls, PlatformData pd) {
		super(parentShell);
		this.pd = pd;
		this.existingNamesUrls = existingNamesUrls;
	}
	
	@Override
	public void create() {
		// The title area exists only after super.create(), so the title and message must be set
		// after it.
		super.create();
		setTitle(Messages.PLATFORM_DIALOG_TITLE);
		setMessage(Messages.PLATFORM_DIALOG_MESSAGE, IMessageProvider.NONE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setText(Messages.PLATFORM_NEW_NAME);
		
		txtPlatformName = new Text(container, SWT.BORDER);
		txtPlatformName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Validation runs on every keystroke, so the OK button always matches the current text.
		txtPlatformName.addModifyListener(new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
         update();
		}});
		
		Label lblURL = new Label(container, SWT.NONE);
		lblURL.setText(Messages.PLATFORM_NEW_URL);
		
		txtPlatformURL = new Text(container, SWT.BORDER);
		txtPlatformURL.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPlatformURL.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
	         update();
			}
		});
		
		Group group = new Group(container, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		group.setText(Messages.ADMIN_LBL);
		
		chkEnabled = new Button(group, SWT.CHECK);
		chkEnabled.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Turning the checkbox off disables the credential fields and also clears them.
				enableAdminComponents(chkEnabled.getSelection());
			}});
		chkEnabled.setText(Messages.ADMIN_ENABLED);
		chkEnabled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		lblUser = new Label(group, SWT.NONE);
		lblUser.setText(Messages.ADMIN_USER);
		
		txtUser = new Text(group, SWT.BORDER);
		txtUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		lblPwd = new Label(group, SWT.NONE);
		lblPwd.setText(Messages.ADMIN_PWD);
		
		txtPwd = new Text(group, SWT.BORDER | SWT.PASSWORD);
		txtPwd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		// The credential fields start disabled. initializeComponents enables them again when pd
		// has admin enabled.
		enableAdminComponents(false);
		return area;
	}
	
	/**
	 * Setting the text fires the modify listeners, so update() validates the loaded values and can
	 * enable OK. The credentials are filled after enableAdminComponents, so its clearing of those
	 * fields cannot wipe the loaded values.
	 */
	public void initializeComponents() {
		txtPlatformName.setText(pd.getName());
		txtPlatformURL.setText(pd.getUrl());
		chkEnabled.setSelection(pd.isAdminEnabled());
		enableAdminComponents(pd.isAdminEnabled());
		txtUser.setText(pd.getUser());
		txtPwd.setText(pd.getPwd());
	}
	
	/**
	 * When the dialog is disabled, the user and password fields are emptied, so pressing OK with
	 * admin off saves empty strings.
	 */
	private void enableAdminComponents(boolean enabled) {
		txtUser.setEnabled(enabled);
		lblUser.setEnabled(enabled);
		txtPwd.setEnabled(enabled);
		lblPwd.setEnabled(enabled);
		if(!enabled) {
			txtUser.setText("");
			txtPwd.setText("");
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	 super.createButtonsForButtonBar(parent);
	 // OK starts disabled until update() accepts the input. This matters for a new, blank
	 // platform, which never triggers a modify event.
	 getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	private void update() {
		boolean canFinish = false;
		String platformName = txtPlatformName.getText();
		String platformURL = txtPlatformURL.getText();
		if(platformName == null || platformName.length() == 0) {
			setErrorMessage(Messages.PLATFORM_ENTER_NAME_ERR);
		}else if(platformURL == null || platformURL.length() == 0) {
			setErrorMessage(Messages.PLATFORM_ENTER_URL_ERR);
		}else {
			canFinish = true;
			Set<String> existingNames = existingNamesUrls.keySet();
	        Iterator<String> iterator = existingNames.iterator();
	        // The loop does not stop at the first match, so a later clash replaces an earlier
	        // message. Within one entry, a name match wins over a URL match.
	        while (iterator.hasNext()) {
	        	String existing = iterator.next();
	        	if(existing.equals(platformName)) {
	        		setErrorMessage(NLS.bind(Messages.PLATFORM_DUP_NAME, existing));
					canFinish = false;
	        	}else if(existingNamesUrls.get(existing).equals(platformURL)) {
					setErrorMessage(NLS.bind(Messages.PLATFORM_DUP_URL, existingNamesUrls.get(existing)));
					canFinish = false;				
	        	}
			}
			if(canFinish) {
				try {
					URL urlObject = new URL(platformURL);
					String host = urlObject.getHost();
					if(host == null || host.length() == 0) {
						canFinish = false;
						setErrorMessage(Messages.PLATFORM_URL_INVALID_ERR);
					}
				}catch (MalformedURLException e) {
					setErrorMessage(Messages.PLATFORM_URL_INVALID_PROTOCOL_ERR);
					canFinish = false;
				}
				if(canFinish) {
					// The error is cleared only when every check has passed.
					setErrorMessage(null);
				}
			}
		}
		getButton(IDialogConstants.OK_ID).setEnabled(canFinish);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected void okPressed() {
		// Values are copied before super.okPressed() closes the dialog, because the widgets are
		// disposed once it closes.
		pd.setName(txtPlatformName.getText());
		pd.setUrl(txtPlatformURL.getText());
		pd.setAdminEnabled(chkEnabled.getSelection());
		pd.setUser(txtUser.getText());
		pd.setPwd(txtPwd.getText());
		super.okPressed();
	}
}
