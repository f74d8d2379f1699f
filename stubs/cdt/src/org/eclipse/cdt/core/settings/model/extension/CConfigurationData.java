// Stands in for Eclipse CDT: the data a build system gives a configuration description.
package org.eclipse.cdt.core.settings.model.extension;

public abstract class CConfigurationData {
	public abstract String getId();

	public abstract String getName();

	/** A copy for a copy of the description that holds this data. */
	public abstract CConfigurationData copy();
}
