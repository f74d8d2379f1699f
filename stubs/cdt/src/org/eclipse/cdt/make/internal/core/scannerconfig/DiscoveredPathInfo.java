// Stands in for Eclipse CDT: discovered include paths and symbols of a project (none are discovered here).
package org.eclipse.cdt.make.internal.core.scannerconfig;

import org.eclipse.core.resources.IProject;

public class DiscoveredPathInfo {
	private final IProject project;

	public DiscoveredPathInfo(IProject project) {
		this.project = project;
	}
}
