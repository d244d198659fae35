package org.evvino.p2.rcpupdate.utils;

import org.eclipse.equinox.p2.ui.Policy;

public class TPolicy extends Policy{

    /**
     * Construct a policy that hides repositories, does not group by category
     * and shows all versions.
     */
    public TPolicy() {
    	setRepositoriesVisible(false);
    	setGroupByCategory(false);
    	setShowLatestVersionsOnly(false);
    	setRestartPolicy(RESTART_POLICY_FORCE);
    }
}
