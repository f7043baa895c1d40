package com.hcl.cloudtools.nodered.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the UI bundle.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * An image of this bundle, such as icons/obj16/flow.gif.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return ResourceLocator.imageDescriptorFromBundle(Activator.class, path).orElse(null);
	}

	/**
	 * The image of this bundle at the given path, created once and disposed with the plug-in's image
	 * registry.
	 */
	public static Image getImage(String path) {
		ImageRegistry registry = getDefault().getImageRegistry();
		if (registry.getDescriptor(path) == null) {
			registry.put(path, getImageDescriptor(path));
		}
		return registry.get(path);
	}
}
