/*
 * Builds Eclipse workspace projects for MCU libraries and firmware. createNewCDTProject makes a
 * CDT managed-build library project by cloning each extension configuration of the cross toolchain
 * and the library project type. replaceCProjectManifest then writes the project's .cproject from a
 * template, expanding its PROJECT_NAME, DEBUG_ID and RELEASE_ID macros. createFirmwareProject
 * copies a locally available firmware folder into a new project and adds the firmware nature when
 * the nature set validates. The two firmware lookups delegate to STM32LibUtils, and every member
 * is static with no shared mutable state.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.utils.FileUtils;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class TargetLibrariesManager {
	
	/**
	 * Macro names looked up in the .cproject template; replaceCProjectManifest maps each one to
	 * its value before the template is expanded.
	 */
	private static final String REMPLACE_PROJECT_NAME_MACRO = "PROJECT_NAME";
	private static final String REMPLACE_DEBUG_ID_MACRO = "DEBUG_ID";
	private static final String REMPLACE_RELEASE_ID_MACRO = "RELEASE_ID";
	
	/**
	 * Firmware type strings, compared against Firmware.getType() and passed as the type argument
	 * of the firmware lookups.
	 */
	public static final String STD_PERIPH ="StdPeriph";
	public static final String HAL_PERIPH ="HAL";

	/**
	 * Creates a CDT project under the given name, then builds its project description in memory.
	 * The description is stored only by the final setProjectDescription call, so all
	 * configurations added in the loop take effect together. The monitor is passed only to project
	 * creation.
	 */
	public static IProject createNewCDTProject(String name,IProgressMonitor monitor) throws OperationCanceledException, CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject newProjectHandle = root.getProject(name);
		IProjectDescription description = workspace.newProjectDescription(newProjectHandle.getName());
		 
		IProject newProject = CCorePlugin.getDefault().createCDTProject(description, newProjectHandle, monitor);
		
		ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
		ICProjectDescription des = mngr.createProjectDescription(newProject, false);
		// The ManagedProject wraps the new description, so each Configuration cloned below is
		// attached to it.
		ManagedProject mProj = new ManagedProject(des);
		
		// Extension configurations that combine the cross toolchain with the library project type;
		// each one becomes a configuration of the new project.
		IConfiguration [] configs = ManagedBuildManager.getExtensionConfigurations(
				ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base"),
				ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.lib"));
		for (IConfiguration icf : configs) {
			// Only concrete Configuration instances can be cloned with the constructor below; any
			// other IConfiguration is skipped.
			if (icf instanceof Configuration) {
				Configuration cf = (Configuration)icf;
				// The child id derived from the extension id keeps each cloned configuration
				// distinct from the extension it was cloned from.
				String id = ManagedBuildManager.calculateChildId(cf.getId(), null);
				Configuration config = new Configuration(mProj, cf, id, false, true);
				// Registers the configuration with the project description through the
				// managed-build data provider, then links that description back to the
				// configuration.
				ICConfigurationDescription cfgDes = des.createConfiguration("org.eclipse.cdt.managedbuilder.core.configurationDataProvider", config.getConfigurationData());
				config.setConfigurationDescription(cfgDes);
				config.exportArtifactInfo();
				IBuilder bld = config.getEditableBuilder();
				if (bld != null) {
					bld.setManagedBuildOn(true);
				}
				// The clone keeps the extension configuration's display name, and its artifact is
				// named after the project; for example, a project named MyLib gives the artifact
				// name MyLib.
				config.setName(icf.getName());
				config.setArtifactName(newProject.getName());			
			}
		}

		// Nothing built above is persisted until this call.
		mngr.setProjectDescription(newProject, des);
		
		return newProject ;
	}
	
	/**
	 * Writes a new .cproject for the project from the static_lib template, expanding its macros
	 * with the project name and two generated ids. The file is created rather than overwritten,
	 * and the file and the whole project are refreshed afterwards.
	 */
	public static void replaceCProjectManifest(IProject project) throws CoreException {
		InputStream contents = null;
		Map<String,String> mapRemplace = new HashMap<String,String>();
		String manifestPath = getManifestTemplate();
		mapRemplace.put(REMPLACE_PROJECT_NAME_MACRO, project.getName());
		// Each id comes from a new Random seeded with the current nanosecond, so DEBUG_ID and
		// RELEASE_ID, drawn one after the other, differ.
		mapRemplace.put(REMPLACE_DEBUG_ID_MACRO, Integer.toString(getRandomNumber()));
		mapRemplace.put(REMPLACE_RELEASE_ID_MACRO,Integer.toString(getRandomNumber()));
		try {

			// The template is copied to a temporary file and read back through its URL, because
			// ProcessHelper.readFromFile takes a URL.
			File templateFile = FileUtils.createTmpFile(new File(manifestPath));
			URL path = templateFile.toURI().toURL();
			String fileContents = ProcessHelper.readFromFile(path);
			// getReplaceKeys collects the macro names found in the text, and each is replaced by
			// its value from mapRemplace; for example, PROJECT_NAME becomes the project's name.
			fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents,ProcessHelper.getReplaceKeys(
					fileContents),mapRemplace);
			// getBytes encodes the expanded text with the platform default charset.
			contents = new ByteArrayInputStream(fileContents.getBytes());
		} catch (IOException e) {
			// On a read failure an error dialog is shown, and contents is still null when the file
			// is created below.
			MCUIdePlugin.errorDialog(new Shell(),"Creating main error" , "Add Main failure: cannot read main template source", e);
			e.printStackTrace();
		}
		
		IFile iFile = project.getFile(".cproject");
		// Makes sure the parent container exists before the file is created in it.
		if (!iFile.getParent().exists()) {
			ProcessHelper.mkdirs(project, project
					.getFolder(iFile.getParent().getProjectRelativePath()));
		}
		iFile.create(contents, true, null);
		iFile.refreshLocal(IResource.DEPTH_ONE, null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}
	
	/**
	 * Builds the path <resource location>/<TEMPLATES_DIR>/static_lib/cproject_template and returns
	 * null if the resource location cannot be resolved.
	 */
	private static String getManifestTemplate() {
		try {
			return MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.TEMPLATES_DIR
				+ File.separatorChar + "static_lib" + File.separatorChar + "cproject_template";
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns an int from a generator freshly seeded with System.nanoTime(); a negative draw is
	 * negated, so -1234 becomes 1234.
	 */
	public static int getRandomNumber() {
		Random random = new Random();
		random.setSeed(System.nanoTime());
		int i = random.nextInt();
		if (i < 0) {
			i = -1 * i;
		}
		return i;
	}

		
	/**
	 * Imports the locally available firmware folder of the given type for the target as a
	 * workspace project named after that folder. A project with that name that already exists is
	 * returned untouched, and null is returned when no firmware directory is found. Otherwise the
	 * project is created, opened, given the firmware nature, filled with a copy of the folder,
	 * refreshed and closed. On a CoreException or IOException the trace is printed and the project
	 * handle is still returned.
	 */
	public static IProject createFirmwareProject(ITargetPart target, String type, IProgressMonitor monitor) {
		// The lookup runs with its own null monitor, so only the import reports progress to the
		// caller's monitor.
		File firmwareFile = getLocalFirmware(target, type, new NullProgressMonitor());
		if ((firmwareFile != null) && (firmwareFile.exists()) && (firmwareFile.isDirectory())) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
		    IWorkspaceRoot root = workspace.getRoot();
		    IProject project = root.getProject(firmwareFile.getName());
		    if (project.exists()) {
		    	return project;
		    }
		    try {
		    	monitor.beginTask("Importing firmware into workspace (please wait...)", IProgressMonitor.UNKNOWN);
		    	project.create(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				project.open(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				
				IProjectDescription description = project.getDescription();
				String[] natures = description.getNatureIds();
		        // The firmware nature is appended after the existing ones; for example, [a, b]
		        // becomes [a, b, firmware nature].
		        String[] newNatures = new String[natures.length + 1];
		        System.arraycopy(natures, 0, newNatures, 0, natures.length);
		        newNatures[natures.length] = "fr.ac6.mcu.ide.core.MCUFirmwareProjectNature";
		        IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);
		        // The new nature set is applied only when the workspace accepts it; otherwise the
		        // project keeps its current natures and the copy still happens.
		        if (status.getCode() == IStatus.OK) {
			        description.setNatureIds(newNatures);
			        project.setDescription(description, new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
		        }
		        
		        // Files are copied at file-system level into the project location, so the refresh
		        // that follows is needed for the workspace to see them.
		        FileUtils.copyContentFolderInto_Monitor(firmwareFile, new File(project.getLocation().toOSString()), monitor);
				project.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				// The project is left closed after the import.
				project.close(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				monitor.done();
			} catch (CoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		return project;
		}
		return null;
	}
	
	/**
	 * Both firmware lookups delegate to STM32LibUtils with the same target and type arguments.
	 */
	public static Firmware getFirmware(ITargetPart target, String type) {
		return STM32LibUtils.getFirmware(target, type);
	}

	private static File getLocalFirmware(ITargetPart target, String type, IProgressMonitor monitor) {
		return STM32LibUtils.getLocalFirmware(target, type, monitor);
	}
	
}
