// Stands in for Eclipse CDT: the managed build configurations of a project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {
	IConfiguration[] getConfigurations();
}
