// Stands in for Eclipse CDT: a project type (executable, static library).
package org.eclipse.cdt.managedbuilder.core;

public interface IProjectType {
	String getId();

	String getName();
}
