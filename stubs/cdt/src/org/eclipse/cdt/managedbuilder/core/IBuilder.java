// Stands in for Eclipse CDT: the builder of a configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IBuilder {
	void setManagedBuildOn(boolean on);
}
