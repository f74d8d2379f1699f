// Stands in for Eclipse CDT: creates, gives and stores project descriptions.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface ICProjectDescriptionManager {
	ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException;

	ICProjectDescription getProjectDescription(IProject project, boolean write);

	void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException;
}
