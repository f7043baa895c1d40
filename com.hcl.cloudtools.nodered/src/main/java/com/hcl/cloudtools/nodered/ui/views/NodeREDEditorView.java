/*
 * Shows a flow server's web editor in an embedded browser, below a combo listing the platform URLs
 * from preferences. On creation it opens the explorer view's URL and flow if that view is open,
 * and otherwise the default platform. Each URL is checked in a background job, and the result
 * comes back on the UI thread. A valid URL opens the browser. An invalid one shows an error link
 * to the platforms preference page and clears the explorer. The static INSTANCE lets
 * NodeREDExplorer find this view, and a preference listener rebuilds the combo whenever
 * preferences change.
 */
package com.hcl.cloudtools.nodered.ui.views;

import com.hcl.cloudtools.nodered.core.Activator;
import com.hcl.cloudtools.nodered.core.Util;
import com.hcl.cloudtools.nodered.core.prefs.PlatformData;
import com.hcl.cloudtools.nodered.core.prefs.PreferenceConstants;
import com.hcl.cloudtools.nodered.core.prefs.PreferencesManager;
import com.hcl.cloudtools.nodered.messages.Messages;
import com.hcl.cloudtools.nodered.preferences.NodeREDPlatformsPreferencePage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public class NodeREDEditorView extends ViewPart {

	/**
	 * Set by the constructor and cleared in dispose, so getInstance returns null once the view is
	 * closed; NodeREDExplorer relies on that check.
	 */
	private static NodeREDEditorView INSTANCE = null;

	private Browser browser;
	private Composite container;
	private Combo combo;
	private Link link;
	
	/**
	 * The base platform URL without any flow fragment. It stays null when no URLs are defined.
	 */
	private String currentURL = null;
	/**
	 * Registered at the end of createPartControl and removed in dispose, so preference changes
	 * stop reaching the disposed combo.
	 */
	private LocalPropertyChangeListener lpcl = new LocalPropertyChangeListener();
	

	public static final String ID = "com.hcl.cloudtools.nodered.ui.views.NodeREDEditorView";

	public NodeREDEditorView() {
		INSTANCE = this;

	}

	@Override
	public void dispose() {
		INSTANCE = null; 
		if (browser != null && !browser.isDisposed()) {
			browser.dispose();
			browser = null;
		}
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(lpcl);
		lpcl = null;
		super.dispose();
	}


	public static NodeREDEditorView getInstance() {
		return INSTANCE;
	}


	@Override
	public void createPartControl(final Composite parent) {           
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		combo = new Combo(container, SWT.NONE);
		combo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		String[] platformUrls =  PreferencesManager.getPlatformURLs();
		PlatformData defaultPD = PreferencesManager.getDefaultPlatform();

		// With no platform URLs, the combo stays empty and only the error link is shown.
		if (platformUrls != null && platformUrls.length > 0) {
			NodeREDExplorer explorer = NodeREDExplorer.getInstance();
			if (explorer != null) {
				currentURL = explorer.getCurrentURL();
				
				String flowId = explorer.getCurrentFlowId();
				// With base URL b and flow id f, this becomes b + "/#flow/" + f. An empty id, as
				// set by clearExplorer, keeps b alone.
				String tmpURL = currentURL;
				if (flowId != null && !"".equals(flowId)) {
					tmpURL = currentURL + "/#flow/" + flowId;
				}
				// Passes false because the explorer already lists the flows of this URL.
				validateUrlAndOpenBrowser(tmpURL, false);
			}
			else {
				currentURL = defaultPD.getUrl();
				// Passes true, so the explorer is refreshed if it exists by the time validation
				// finishes.
				validateUrlAndOpenBrowser(currentURL, true);
			}
			combo.setItems(platformUrls);
			// If currentURL is not in the list, indexOf gives -1, which SWT's select ignores.
			combo.select(combo.indexOf(currentURL));
		} 
		else {
			createLinkToNodeREDPreferencesWithErrorMsg(Messages.NO_URLS_DEFINED);
		}


		combo.addSelectionListener( new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				currentURL = combo.getText();
				// Removes the old link and browser first, so whichever one validation creates is
				// the only child below the combo.
				clearLink();
				closeBrowser();
				validateUrlAndOpenBrowser(currentURL, true);
			}});


		// listen to PreferenceStore changes and refresh the combo values.
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(lpcl);
	}


	/**
	 * The network check runs off the UI thread, and isURLValid carries its result to the runnable
	 * on the display thread. The job returns OK even for an invalid URL, because the failure is
	 * shown in the view instead.
	 */
	public void validateUrlAndOpenBrowser(final String url, final boolean refreshTheExplorer) {
		Job job = new Job(NLS.bind(Messages.VIEW_VALIDATE_URL_JOB, url)) {
			boolean isURLValid = false;

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				isURLValid = Util.validateURL(url);
				Display.getDefault().asyncExec(new Runnable(){

					@Override
					public void run() {
						// The view may have been closed while the URL was checked.
						if (container.isDisposed()) {
							return;
						}
						if (isURLValid) {
							openBrowser(url);
							if (NodeREDExplorer.getInstance() != null && refreshTheExplorer) {
								NodeREDExplorer.getInstance().refreshFlows(url);
							}
						}
						else {
							String msg = Messages.INVALID_URL_DEFINED;

							// The default URL gets an extra hint appended to the error text.
							if (url.equals(PreferenceConstants.PLATFORMS_DEFAULT_URL)) {
								msg += "  " + Messages.INVALID_URL_DEFINED2;
							}
							createLinkToNodeREDPreferencesWithErrorMsg(msg);
							if (NodeREDExplorer.getInstance() != null) {
								// The view's URL, as url may end with a flow fragment.
								NodeREDExplorer.getInstance().clearExplorer(msg, currentURL);
							}
						}
					}});
				return Status.OK_STATUS;
			}
		};
		job.schedule();

	}

	protected void clearLink() {
		if (link != null && !link.isDisposed()) {
			link.dispose();
			link = null;
		}		
	}


	/**
	 * Shows the given flow of the given Node-RED URL in the browser.
	 * @param url 
	 * @param id
	 */
	public void openFlow(String url, String id) {
		// Returns early when the browser already shows exactly base + "/#flow/" + id, so the page
		// is not reloaded.
		if (browser != null && !browser.isDisposed() && 
				browser.getUrl().equals(url+"/#flow/"+id)) {
			// we want to open a flow that is already open in the browser.
			return;
		}
		this.currentURL = url;
		clearLink();
		// After a URL failed validation the view holds the error link and no browser.
		if (browser == null) {
			openBrowser(url+"/#flow/"+id);
		}
		else {
			browser.setUrl(url+"/#flow/"+id);
			browser.refresh();
		}
		// Keeps the combo in step with the URL that now holds the flow. An unlisted URL gives -1,
		// which select ignores.
		combo.select(combo.indexOf(url));
	}
	
	private void openBrowser(String url) {
		// The browser is added as the container's last child. layout(true, true) then lets the
		// grid give it the remaining space.
		browser = new Browser(container, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	
		
		browser.addProgressListener(new ProgressListener() {
			@Override
			public void completed(ProgressEvent event) {
				
				boolean doSolution1 = false;
				if (doSolution1) {
					if (browser.getUrl().endsWith("/#"))
						NodeREDExplorer.getInstance().refreshFlows(browser.getUrl().replace("/#", ""));
				}
				
        String SCRIPT = "document.getElementById('btn-deploy').onclick = function() {" +
        		"if (window.getSelection) { " +
				"window.status = 'btn-deploy'+document.getElementById('btn-deploy'); }"+
				"\twindow.status='';"+
				"}";
			}
      
			@Override
			public void changed(ProgressEvent event) {
				
				
			}
		});
		
		
		browser.setUrl(url);
		container.layout(true, true);
	}


	private void closeBrowser() {
		if (browser != null) {
			// Once disposed, the field is nulled and the container laid out again, which frees the
			// browser's space for a later link or browser.
			browser.close();
			browser.dispose();
			browser = null;
			container.layout(true, true);

		}
	}

	private void createLinkToNodeREDPreferencesWithErrorMsg(String msg) {
		link = new Link(container, SWT.NONE);
		// The Link widget renders the <A> segment as a clickable part of the text.
		link.setText(msg + "\n<A>"+Messages.LINK_TO_PREF+"</A>");
		link.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		link.requestLayout();
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Opens the preference dialog filtered so that only the platforms page is shown.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(container.getShell(), NodeREDPlatformsPreferencePage.ID, new String[] { NodeREDPlatformsPreferencePage.ID }, e.widget);
				dialog.open();
			}
		});		
	}


	@Override
	public void setFocus() {

	}


	public String getCurrentURL() {
		return currentURL;
	}


	/**
	 * Rebuilds the combo items on any change to the preference store, not only on changes to the
	 * URL list.
	 */
	private class LocalPropertyChangeListener implements IPropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// URL's have changed in the preferences page.
			String[] platformUrls =  PreferencesManager.getPlatformURLs();
			combo.removeAll();
			if (platformUrls != null && platformUrls.length > 0) {
				combo.setItems(platformUrls);
			}
			// Null when no URLs were defined at creation, so there is nothing to reselect.
			if (currentURL == null) {
				return;
			}
			// The current URL is no longer on the list.
			if (combo.indexOf(currentURL) < 0) {
				// A URL that was removed from preferences stays visible as the combo's text, even
				// though it is no longer in the list.
				combo.setText(currentURL);
			}
			else {
				combo.select(combo.indexOf(currentURL));
			}
		}		
	}
}
