package fr.ac6.mcu.ide.process.internal;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

import fr.ac6.mcu.ide.utils.ZipUtils;

/**
 * Makes workspace projects from template archives.
 */
public class ImportProjectManager {

	private IProgressMonitor monitor;

	public ImportProjectManager(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Extracts the archive into the workspace folder projectName and makes it an open workspace
	 * project of that name; the archive's .project, when there is one, gives the natures.
	 */
	public void archiveIntoWorkspace(String zipPath, String projectName) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		File dir = workspace.getRoot().getLocation().append(projectName).toFile();
		try {
			ZipUtils.extract(zipPath, dir.getAbsolutePath());
			File dotProject = new File(dir, IProjectDescription.DESCRIPTION_FILE_NAME);
			// The archive's own .project keeps its natures and build settings; an archive without
			// one gets a bare description.
			IProjectDescription description = dotProject.isFile() ? workspace.loadProjectDescription(new Path(dotProject.getAbsolutePath())) : workspace.newProjectDescription(projectName);
			// The name and location are reset so the project is named after its folder and lives
			// at the default place under the workspace root, which is where the archive was
			// extracted.
			description.setName(projectName);
			description.setLocation(null);
			IProject project = workspace.getRoot().getProject(projectName);
			// The project must be created before it can be opened.
			project.create(description, monitor);
			project.open(monitor);
		} catch (IOException | CoreException e) {
			// Errors stop here: they are printed and not passed to the caller.
			e.printStackTrace();
		}
	}
}
