/*
 * Lists the flows of the platform at currentURL in a tree, with each flow's nodes as its children.
 * Flows load in a background job through FlowsManager, and the tree is filled afterwards on the UI
 * thread. A failed load shows an error link to the platforms preference page above the tree.
 * Double-clicking a flow or node records its flow id and asks NodeREDEditorView to open it. If the
 * editor is closed, it is opened instead and reads getCurrentURL and getCurrentFlowId itself. Both
 * views reach each other through their static INSTANCE fields, and one refresh action sits in the
 * menu, the toolbar and the context menu.
 */
package com.hcl.cloudtools.nodered.ui.views;

import com.hcl.cloudtools.nodered.core.Util;
import com.hcl.cloudtools.nodered.core.model.Flow;
import com.hcl.cloudtools.nodered.core.model.FlowsManager;
import com.hcl.cloudtools.nodered.core.model.Node;
import com.hcl.cloudtools.nodered.core.prefs.PlatformData;
import com.hcl.cloudtools.nodered.core.prefs.PreferenceConstants;
import com.hcl.cloudtools.nodered.core.prefs.PreferencesManager;
import com.hcl.cloudtools.nodered.messages.Messages;
import com.hcl.cloudtools.nodered.preferences.NodeREDPlatformsPreferencePage;
import com.hcl.cloudtools.nodered.ui.Activator;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public class NodeREDExplorer extends ViewPart {

	public static final String ID = "com.hcl.cloudtools.nodered.ui.views.NodeREDExplorer";

	/**
	 * Set in the constructor and cleared in dispose. NodeREDEditorView reads it to decide whether
	 * to refresh or clear this view.
	 */
	private static NodeREDExplorer INSTANCE = null;

	private Composite parent;
	private Action refreshAction;

	/**
	 * The base platform URL. It is changed by createPartControl, refreshFlows and clearExplorer,
	 * and the refresh action reloads it.
	 */
	private String currentURL;
	private String currentFlowId; //keep track of the flow id last double-clicked on so the editor view
	// can open it.

	private Link link;

	/**
	 * Shows currentURL, and word wrap lets a long URL wrap within the view's width.
	 */
	private StyledText lblLocation;
	private Tree tree;
	

	public NodeREDExplorer() {
		INSTANCE = this;
	}



	@Override
	public void dispose() {
		INSTANCE = null;
		super.dispose();
	}


	public static NodeREDExplorer getInstance() {
		return INSTANCE;
	}



	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		parent.setLayout(new GridLayout(1, false));
		
		Label lblFlowsOf = new Label(parent, SWT.NONE);
		lblFlowsOf.setText(Messages.FLOWS_LOC);
				
		lblLocation = new StyledText(parent, SWT.NONE);
		lblLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblLocation.setWordWrap(true);

		tree = new Tree(parent, SWT.BORDER);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tree.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Acts only when exactly one item is selected. Data that is neither a Flow nor a
				// Node keeps the previous flow id.
				if (tree.getSelectionCount() == 1) {
					TreeItem selectedItem = tree.getSelection()[0];
					Object obj = selectedItem.getData();
					if (obj instanceof Flow) {
						currentFlowId = ((Flow)obj).getId();
					}
					else if (obj instanceof Node) {
						// A node leads to the flow that contains it, so the editor shows the whole
						// flow.
						currentFlowId = ((Node)obj).getFlowId();
					}
					if (NodeREDEditorView.getInstance() != null) {
						NodeREDEditorView.getInstance().openFlow(currentURL, currentFlowId);
					}
					else {
						// The new editor reads currentURL and currentFlowId in its own
						// createPartControl, which is why both are set before showView.
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(NodeREDEditorView.ID);
						} catch (PartInitException e1) {
							e1.printStackTrace();
						}
					}
				}

			}});
		
		// The refresh action must exist before the context menu and action bars add it.
		makeActions();
		hookContextMenu();
		contributeToActionBars();
		// Follows the editor's URL when the editor is open, and otherwise the default platform. A
		// null URL shows the error link in place of loading flows.
		if (NodeREDEditorView.getInstance() != null) {
			currentURL = NodeREDEditorView.getInstance().getCurrentURL();
			if (currentURL == null) {
				createLinkToNodeREDPreferencesWithErrorMsg(Messages.NO_URLS_DEFINED);
			}
			else {
				lblLocation.setText(currentURL);
				lblLocation.requestLayout();
				refreshFlows(currentURL);
			}
		}
		else {
			PlatformData platformData = PreferencesManager.getDefaultPlatform();
			if (platformData != null)
				currentURL = platformData.getUrl();
			if (currentURL == null) {
				createLinkToNodeREDPreferencesWithErrorMsg(Messages.NO_URLS_DEFINED);
			}
			else {
				lblLocation.setText(currentURL);
				lblLocation.requestLayout();
				refreshFlows(currentURL);
			}
		}
	}

	
	/**
	 * Updates the label and removes any error link at once, then loads in the background. The job
	 * reads the field currentURL when it runs, not the parameter.
	 */
	public void refreshFlows(String url) {
		this.currentURL = url;
		lblLocation.setText(currentURL);
		lblLocation.requestLayout();
		if (link != null && !link.isDisposed()) {
			link.dispose();
			link = null;
		}
		Job job = new Job(Messages.EXPLORER_JOB){
			List<Flow> flows = null;
			boolean flowsException = false;
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				FlowsManager.clearFlows();
				// Any Throwable from loading is caught and becomes the error link, so the job
				// still returns OK.
				try {
					flows = FlowsManager.getFlows(currentURL);
				} catch (Throwable e) {
					flowsException = true;
				}
				Display.getDefault().asyncExec(new Runnable(){
					@Override
					public void run() {
						// The view may have been closed while the flows were loading.
						if (tree.isDisposed()) {
							return;
						}
						// The tree is emptied on both outcomes, so a failed load leaves an empty
						// tree under the error link.
						tree.removeAll();									
						tree.layout(true, true);
						
						if (!flowsException) {
							for (Flow flow : flows) {
								addFlowToTree(flow);
								}
							tree.layout(true, true);
						}
						else {
							String msg = Messages.INVALID_URL_DEFINED;
							// The default URL gets an extra hint appended to the error text.
							if (currentURL.equals(PreferenceConstants.PLATFORMS_DEFAULT_URL)) {
								msg += "  " + Messages.INVALID_URL_DEFINED2;
							}
							createLinkToNodeREDPreferencesWithErrorMsg(msg);
						}
					}});
				
				return Status.OK_STATUS;
			}
		};
		job.schedule();

	}




	/**
	 * Called by the editor view when its URL fails validation. Setting the flow id to "" means an
	 * editor opened later loads the base URL with no flow fragment.
	 */
	public void clearExplorer(String msg, String url) {
		this.currentURL = url;
		currentFlowId = "";
		lblLocation.setText(url);
		lblLocation.requestLayout();
		createLinkToNodeREDPreferencesWithErrorMsg(msg);
		tree.removeAll();
		FlowsManager.clearFlows();
		tree.layout(true, true);
	}
	/**
	 * Each item keeps its Flow or Node as data, which the double-click handler reads back to find
	 * the flow id.
	 */
	private void addFlowToTree(Flow flow) {
		TreeItem flowItem = new TreeItem(tree, SWT.NONE);
		flowItem.setText(flow.getLabel());
		flowItem.setImage(Activator.getImage("icons/obj16/flow.gif"));
		flowItem.setData(flow);
		List<Node> nodes = flow.getNodes();
		for (Node node : nodes) {
			addNodeToTree(flowItem, node);
		}
	}


	/**
	 * For a node of type t with name "tick", the label is the capitalized t followed by " (tick)".
	 * An empty or null name leaves the capitalized type alone.
	 */
	private void addNodeToTree(TreeItem flowItem, Node node) {
		TreeItem nodeItem = new TreeItem(flowItem, SWT.NONE);
		String text = Util.capitalize(node.getType());
		//if node name is not empty, append to the node information so user can see names.
		String name = node.getName();
		if (name != null && !"".equals(name)) {
			text += " ("+name+")";
		}
		nodeItem.setText(text);
		nodeItem.setImage(Activator.getImage("icons/obj16/node.gif"));
		nodeItem.setData(node);
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it is shown and refilled by fillContextMenu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		tree.setMenu(menuMgr.createContextMenu(tree));
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(refreshAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(refreshAction);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshAction);
	}

	private void makeActions() {
		refreshAction = new Action() {
			public void run() {
				// With no URL there is nothing to load, so the refresh does nothing.
				if (currentURL != null) {
					NodeREDExplorer.this.refreshFlows(currentURL);
				}
			}
		};
		refreshAction.setText(Messages.REFRESH_TXT);
		refreshAction.setToolTipText(Messages.REFRESH_TOOL_TIP);
		refreshAction.setImageDescriptor(Activator.getImageDescriptor("icons/obj16/refresh.gif"));

	}


	private void createLinkToNodeREDPreferencesWithErrorMsg(String msg) {
		// Disposes any previous link, so at most one error link is shown.
		if (link != null && !link.isDisposed()) {
			link.dispose();
		}
		link = new Link(parent, SWT.NONE);
		// Moving the link ahead of the tree in the parent's child order makes the grid show it
		// above the tree.
		link.moveAbove(tree);
		link.setText(msg + "\n<A>"+Messages.LINK_TO_PREF+"</A>");
		link.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		link.requestLayout();
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(parent.getShell(), NodeREDPlatformsPreferencePage.ID, new String[] { NodeREDPlatformsPreferencePage.ID }, e.widget);
				dialog.open();
			}
		});	
	}


	public String getCurrentURL() {
		return currentURL;
	}
	
	public String getCurrentFlowId() {
		return currentFlowId;
	}

	@Override
	public void setFocus() {
		// Focus goes to the tree, the view's main control.
		tree.setFocus();
	}
	
}
