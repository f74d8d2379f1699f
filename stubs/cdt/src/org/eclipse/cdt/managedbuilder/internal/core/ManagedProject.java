// Stands in for Eclipse CDT: the managed build configurations of a project description.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;

public class ManagedProject implements IManagedProject {
	private final ICProjectDescription description;

	public ManagedProject(ICProjectDescription description) {
		this.description = description;
	}

	public IConfiguration[] getConfigurations() {
		List<IConfiguration> list = new ArrayList<>();
		// Rebuilt from the description on each call; CDT's ManagedProject keeps its own
		// configuration map.
		for (ICConfigurationDescription cfg : description.getConfigurations())
			if (cfg.getConfigurationData() instanceof IConfiguration)
				list.add((IConfiguration) cfg.getConfigurationData());
		return list.toArray(new IConfiguration[0]);
	}
}
