// Stands in for Eclipse CDT: the settings of a resource in one configuration.
package org.eclipse.cdt.core.settings.model;

public interface ICResourceDescription {
	ICConfigurationDescription getConfiguration();
}
