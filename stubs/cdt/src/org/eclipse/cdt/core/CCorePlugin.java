// Stands in for Eclipse CDT: the core plug-in's project creation and project descriptions.
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class CCorePlugin {
	private static final CCorePlugin DEFAULT = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	/** Creates and opens the workspace project (if needed) and gives it the C nature. */
	public IProject createCDTProject(IProjectDescription description, IProject projectHandle, IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		if (!projectHandle.exists())
			projectHandle.create(description, monitor);
		if (!projectHandle.isOpen())
			projectHandle.open(monitor);
		IProjectDescription des = projectHandle.getDescription();
		if (!des.hasNature(CProjectDescriptionManager.C_NATURE_ID)) {
			String[] natures = des.getNatureIds();
			String[] newNatures = new String[natures.length + 1];
			System.arraycopy(natures, 0, newNatures, 1, natures.length);
			newNatures[0] = CProjectDescriptionManager.C_NATURE_ID;
			des.setNatureIds(newNatures);
			projectHandle.setDescription(des, monitor);
		}
		return projectHandle;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return CProjectDescriptionManager.getInstance();
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force, IProgressMonitor monitor) throws CoreException {
		CoreModel.getDefault().setProjectDescription(project, des, force, monitor);
	}
}
