package fr.ac6.mcu.ide.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The runtime of the natures fr.ac6.mcu.ide.core.MCUProjectNature (a project made for an MCU) and
 * fr.ac6.mcu.ide.core.MCUFirmwareProjectNature (a firmware imported as a project): they only mark
 * the project, so there is nothing to configure.
 */
public class MCUProjectNature implements IProjectNature {

	private IProject project;

	public void configure() {
	}

	public void deconfigure() {
	}

	public IProject getProject() {
		return project;
	}

	/**
	 * Set by the platform when it creates the nature for a project.
	 */
	public void setProject(IProject project) {
		this.project = project;
	}
}
