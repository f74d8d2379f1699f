// Stands in for Eclipse CDT: the builder of a configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IBuilder {
	boolean isManagedBuildOn();

	void setManagedBuildOn(boolean on);
}
