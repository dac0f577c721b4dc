package org.alviNex.inferType3;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator. Its preference store holds "inferType3.considerPrivate" and
 * "inferType3.showExport", both false unless set.
 */
public class InferTypePlugin extends AbstractUIPlugin {

	private static InferTypePlugin plugin;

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

	public static InferTypePlugin getDefault() {
		return plugin;
	}
}
