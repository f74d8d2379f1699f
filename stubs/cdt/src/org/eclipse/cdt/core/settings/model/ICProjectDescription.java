// Stands in for Eclipse CDT: the C/C++ description of a project (its configurations).
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

public interface ICProjectDescription {
	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getConfigurationByName(String name);

	ICConfigurationDescription getConfigurationById(String id);

	ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data);
}
