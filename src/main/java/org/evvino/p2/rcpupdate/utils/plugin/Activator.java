package org.evvino.p2.rcpupdate.utils.plugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.equinox.p2.ui.Policy;
import org.evvino.p2.rcpupdate.utils.TPolicy;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The plug-in's activator. It keeps the started instance and registers TPolicy as the p2 UI's
 * policy service while the plug-in runs.
 */
public class Activator extends Plugin {

	private static Activator plugin;
	private ServiceRegistration<Policy> policyRegistration;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// The registration is kept so that stop can withdraw the policy; the null dictionary
		// registers it with no extra properties.
		policyRegistration = context.registerService(Policy.class, new TPolicy(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		policyRegistration.unregister();
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void log(IStatus status) {
		// Works only while the plug-in is started, since getDefault is null before start and after
		// stop.
		getDefault().getLog().log(status);
	}
}
