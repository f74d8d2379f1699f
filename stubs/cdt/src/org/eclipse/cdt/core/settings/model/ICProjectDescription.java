// Stands in for Eclipse CDT: the C/C++ description of a project (its configurations).
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {
	IProject getProject();

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getConfigurationByName(String name);

	ICConfigurationDescription getConfigurationById(String id);

	ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data);
}
