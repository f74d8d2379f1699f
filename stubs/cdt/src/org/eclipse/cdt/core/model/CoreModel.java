// Stands in for Eclipse CDT: the C/C++ model's access to project descriptions.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CoreModel {
	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return CProjectDescriptionManager.getInstance();
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return CProjectDescriptionManager.getInstance().getProjectDescription(project, write);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		CProjectDescriptionManager.getInstance().setProjectDescription(project, des);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force, IProgressMonitor monitor) throws CoreException {
		// force and monitor are ignored in this stub, unlike CDT, where force writes the
		// description even if nothing changed and the monitor reports progress.
		setProjectDescription(project, des);
	}
}
