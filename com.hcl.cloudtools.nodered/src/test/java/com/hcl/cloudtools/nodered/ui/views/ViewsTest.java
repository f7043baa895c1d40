/*
 * Opens the Explorer and Editor views in the active workbench page against the TestSupport servers
 * and drives them through their widgets. Before each test the servers are started and two
 * platforms are stored, "secured" as default; after each, both views are hidden. Widgets are found
 * under the composite each view keeps in a field read by reflection, and events are sent with
 * notifyListeners. The views update after the event that starts a change, so each check waits with
 * waitUntil, which pumps the UI event loop.
 */
package com.hcl.cloudtools.nodered.ui.views;

import static com.hcl.cloudtools.nodered.ui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.cloudtools.nodered.core.prefs.PreferencesManager;
import com.hcl.cloudtools.nodered.messages.Messages;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Explorer and the Editor views, opened in the workbench, against node-red servers.
 */
class ViewsTest {

	private IWorkbenchPage page;

	@BeforeEach
	void storePlatforms() throws Exception {
		startNodeRed();
		// Stored before any view opens, so the Explorer starts on the default, the secured server.
		PreferencesManager.storePreferences(platforms(platform("open", OPEN_URL, false, false), platform("secured", SECURED_URL, true, true)));
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@AfterEach
	void closeViews() {
		// Hiding both views makes the next test create fresh views on the platforms it stores.
		for (String id : new String[] { NodeREDExplorer.ID, NodeREDEditorView.ID }) {
			IViewPart view = page.findView(id);
			if (view != null) {
				page.hideView(view);
			}
		}
	}

	/**
	 * Opens the view and returns the composite it built its widgets in.
	 */
	private Composite control(String id) throws Exception {
		IViewPart view = page.showView(id);
		// The Explorer keeps its widgets under a field named parent and the editor under
		// container; if either is renamed, getDeclaredField throws NoSuchFieldException.
		Field field = view.getClass().getDeclaredField(view instanceof NodeREDExplorer ? "parent" : "container");
		field.setAccessible(true);
		return (Composite) field.get(view);
	}

	private static String labels(Tree tree) {
		StringBuilder text = new StringBuilder();
		for (TreeItem flow : tree.getItems()) {
			// Gives text such as "Sensors[Inject (tick), Debug]" for each flow, joined without
			// separators.
			text.append(flow.getText()).append(Arrays.toString(Arrays.stream(flow.getItems()).map(TreeItem::getText).toArray()));
		}
		return text.toString();
	}

	private static Browser browser(Composite editor) {
		List<Browser> browsers = find(editor, Browser.class);
		// Null while the editor has no Browser; if it has several, the last found in widget order
		// is used.
		return browsers.isEmpty() ? null : browsers.get(browsers.size() - 1);
	}

	@Test
	void explorerListsTheFlowsOfTheDefaultPlatformAndRefreshes() throws Exception {
		Tree tree = find(control(NodeREDExplorer.ID), Tree.class).get(0);
		// Waits for the two tabs, Sensors and Alerts, of the secured server.
		waitUntil("the flows show", () -> tree.getItemCount() == 2);
		String flows = labels(tree);
		// A node's label is its type with a capital first letter, followed by its name in
		// parentheses when it has one.
		assertTrue(flows.contains("Sensors[Inject (tick), Debug]"), flows);
		assertTrue(flows.contains("Alerts[Function (check)]"), flows);

		Image flowImage = tree.getItem(0).getImage();
		// Emptying the tree first makes the count wait below prove that the refresh reloaded it.
		tree.removeAll();
		Menu menu = tree.getMenu();
		// Show is sent by hand, as no real menu opens, before the first item is read.
		menu.notifyListeners(SWT.Show, new Event());
		assertEquals(Messages.REFRESH_TXT, menu.getItem(0).getText());
		menu.getItem(0).notifyListeners(SWT.Selection, new Event());
		waitUntil("the refresh reloads the flows", () -> tree.getItemCount() == 2);
		// After the reload the flow item carries the same Image instance, not a newly created one.
		assertSame(flowImage, tree.getItem(0).getImage());
	}

	@Test
	void explorerShowsTheLinkWhenTheServerDoesNotAnswer() throws Exception {
		// The only platform is now the closed URL, flagged default, so the Explorer starts on it.
		PreferencesManager.storePreferences(platforms(platform("closed", CLOSED_URL, true, false)));
		Composite explorer = control(NodeREDExplorer.ID);
		waitUntil("the link shows", () -> !find(explorer, Link.class).isEmpty());
		assertTrue(find(explorer, Link.class).get(0).getText().startsWith(Messages.INVALID_URL_DEFINED));
		// The tree stays empty when the server does not answer.
		assertEquals(0, find(explorer, Tree.class).get(0).getItemCount());
	}

	@Test
	void doubleClickOpensTheFlowInTheEditor() throws Exception {
		Tree tree = find(control(NodeREDExplorer.ID), Tree.class).get(0);
		waitUntil("the flows show", () -> tree.getItemCount() == 2);
		TreeItem alerts = Arrays.stream(tree.getItems()).filter(i -> i.getText().equals("Alerts")).findFirst().orElseThrow();
		// The Event sent carries no item, so the item to open is selected first.
		tree.setSelection(alerts);
		tree.notifyListeners(SWT.MouseDoubleClick, new Event());

		Composite editor = control(NodeREDEditorView.ID);
		// Alerts is tab f2 of the secured server, so the browser goes to its #flow/f2 URL.
		waitUntil("the editor opens the flow", () -> browser(editor) != null && browser(editor).getUrl().equals(SECURED_URL + "/#flow/f2"));

		TreeItem inject = Arrays.stream(tree.getItems()).filter(i -> i.getText().equals("Sensors")).findFirst().orElseThrow().getItem(0);
		tree.setSelection(inject);
		tree.notifyListeners(SWT.MouseDoubleClick, new Event());
		// Double-clicking a node opens the flow it belongs to, here Sensors, tab f1.
		waitUntil("the editor opens the node's flow", () -> browser(editor).getUrl().equals(SECURED_URL + "/#flow/f1"));

		// With the editor closed, a flow is opened while the Explorer's URL does not answer.
		page.hideView(page.findView(NodeREDEditorView.ID));
		// Points the Explorer at the closed URL while the editor is hidden.
		NodeREDExplorer.getInstance().refreshFlows(CLOSED_URL);
		tree.setSelection(alerts);
		tree.notifyListeners(SWT.MouseDoubleClick, new Event());
		Composite closed = control(NodeREDEditorView.ID);
		waitUntil("the editor shows the link", () -> !find(closed, Link.class).isEmpty());
		// The Explorer keeps the closed URL as its current one after the double-click.
		assertEquals(CLOSED_URL, NodeREDExplorer.getInstance().getCurrentURL());
	}

	@Test
	void editorComboOpensPlatformsAndDrivesTheExplorer() throws Exception {
		Composite editor = control(NodeREDEditorView.ID);
		Combo combo = find(editor, Combo.class).get(0);
		String[] items = combo.getItems();
		Arrays.sort(items);
		// The combo lists every stored platform URL, in no fixed order, and starts on the default.
		assertArrayEquals(new String[] { OPEN_URL, SECURED_URL }, items);
		assertEquals(SECURED_URL, combo.getText());
		waitUntil("the default platform shows", () -> browser(editor) != null && browser(editor).getUrl().startsWith(SECURED_URL));

		Composite explorer = control(NodeREDExplorer.ID);
		// select sends no event, so Selection is sent by hand to run the combo's listener.
		combo.select(combo.indexOf(OPEN_URL));
		combo.notifyListeners(SWT.Selection, new Event());
		waitUntil("the browser opens the chosen URL", () -> browser(editor) != null && browser(editor).getUrl().startsWith(OPEN_URL));
		StyledText location = find(explorer, StyledText.class).get(0);
		// Choosing a URL in the editor moves the Explorer too: its location text and its tree
		// follow the chosen server.
		waitUntil("the explorer follows", () -> location.getText().equals(OPEN_URL) && find(explorer, Tree.class).get(0).getItemCount() == 2);

		PreferencesManager.storePreferences(platforms(platform("open", OPEN_URL, true, false), platform("closed", CLOSED_URL, false, false)));
		// Storing new platforms updates the open combo at once: SECURED_URL leaves it and
		// CLOSED_URL joins it.
		assertEquals(2, combo.getItemCount());
		assertTrue(combo.indexOf(CLOSED_URL) >= 0 && combo.indexOf(SECURED_URL) < 0);

		combo.select(combo.indexOf(CLOSED_URL));
		combo.notifyListeners(SWT.Selection, new Event());
		waitUntil("the editor shows the link", () -> !find(editor, Link.class).isEmpty());
		// For a server that does not answer, the Explorer empties its tree, still shows the URL as
		// its location and adds the link.
		waitUntil("the explorer is cleared", () -> find(explorer, Tree.class).get(0).getItemCount() == 0
				&& location.getText().equals(CLOSED_URL) && !find(explorer, Link.class).isEmpty());

		// The Explorer shows a server again and opens one of its flows while the editor shows the link.
		NodeREDExplorer.getInstance().refreshFlows(OPEN_URL);
		// Refreshing the Explorer directly fills its tree with the open server's flows while the
		// editor still shows the link.
		Tree tree = find(explorer, Tree.class).get(0);
		waitUntil("the flows show", () -> tree.getItemCount() == 2);
		// The first tree item is one of the open server's two flows.
		tree.setSelection(tree.getItem(0));
		tree.notifyListeners(SWT.MouseDoubleClick, new Event());
		waitUntil("the editor opens the flow", () -> browser(editor) != null && browser(editor).getUrl().startsWith(OPEN_URL + "/#flow/"));
		// Opening a flow replaces the editor's link with the browser.
		assertTrue(find(editor, Link.class).isEmpty());
	}
}
