/*
 * Builds a peripheral-driver library for an MCU family in one of two ways: as a separate workspace
 * project, or as a folder inside an existing parent project. initAsStaticLib imports a zip
 * template into a new project named after the family, creates src and inc folders, and calls
 * addOptions to set build options, scanner discovery, include paths and a macro; it then copies
 * driver files from the firmware tree. initWithinProject copies the same files into a folder named
 * by getProjectName inside the parent project and adds include paths only. Both copy paths find
 * the driver directory the same way and read family, firmwareFile and other state from the base
 * class, so family must be set before either runs. Most failures are printed and the remaining
 * steps go on.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.process.internal.ImportProjectManager;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.build.core.scannerconfig.ScannerConfigBuilder;
import org.eclipse.cdt.build.internal.core.scannerconfig.CfgDiscoveredPathManager;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredPathInfo;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.cdt.make.internal.core.scannerconfig2.SCProfileInstance;
import org.eclipse.cdt.make.internal.core.scannerconfig2.ScannerConfigProfileManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Driver-library variant of AbstractMCULibrary; the constants below name the folders searched in
 * the firmware tree and created in the target.
 */
public class StdPeriphLibrary extends AbstractMCULibrary {
	
	/**
	 * Name of the per-family folder in the plugin's library resources whose files are copied as
	 * configuration files, alongside the driver files.
	 */
	private static String STDPERIPH_CONF_DIR = "StdPeriph_Driver";
	
	/**
	 * Appended to the family name to form the project name, so family "ABC1" gives
	 * "ABC1_STDPERIPH"; the same name is the folder used inside a parent project.
	 */
	private static String PROJECT_SUFFIX = "_STDPERIPH";

	
	/**
	 * Folder under the firmware root that holds the driver directories.
	 */
	private static String STDPERIPH_PARENT_SRC = "Libraries";
	
	/**
	 * A driver directory is picked when its name ends with this suffix (case-sensitive) and
	 * contains the family name (case-insensitive).
	 */
	private static String STDPERIPH_DIR_SUFFIX = "_StdPeriph_Driver";
	
	/**
	 * Defined with an empty value in the static-library project's language settings only, never in
	 * the within-project mode.
	 */
	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER";
	
	
	/**
	 * Source and header subfolders, both in the firmware driver directory and in the created
	 * library; only entries that pass isCFile are copied from them.
	 */
	private static String SOURCES_DIR = "src";
	private static String INCLUDE_DIR = "inc";
	
	public StdPeriphLibrary(IProject parentProject, String prefix) {
		super(parentProject, prefix);
	}
	
	public StdPeriphLibrary(IProject parentProject, String prefix, boolean asStaticLib) {
		super(parentProject, prefix, asStaticLib);
	}
	
	@Override
	public String getProjectName() {
		// With no family set there is no name, so family must be known before any resource is
		// built from this name.
		if (family != null) {
			return family.getName() + PROJECT_SUFFIX;
		}
		return null;
	}

	@Override
	public void initAsStaticLib(IProgressMonitor monitor) {
		// The project handle is stored even when the project already exists; in that case nothing
		// is imported or copied, so a second call leaves an existing library untouched.
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName());
		setProject(proj);
		if (!proj.exists()) {
			ImportProjectManager importManager = new ImportProjectManager(monitor);
			importManager.archiveIntoWorkspace(getTemplate(), getProjectName());

			try {
				// A manifest failure is printed and setup continues.
				TargetLibrariesManager.replaceCProjectManifest(proj);
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
			
			// Must run before copySources, because IFile.create needs the src and inc parent
			// folders to exist.
			createStructure(project, monitor);
			
			// Configure toolchain, scanner discovery, includes and symbols
			try {
				addOptions(project, monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
			
			copySources(project, monitor);
		}
	}

	/**
	 * Configures every build configuration of the new project in three passes: it sets the MCU
	 * option and rewrites and resets scanner discovery per context, then saves and reruns
	 * discovery, then appends include paths and the driver macro to every language setting and
	 * commits the description. It returns early, doing nothing, when the project has no managed
	 * build info.
	 */
	private void addOptions(IProject project, IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Configure library option");
		// Options for project (toolchain settings)
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			return;
		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			IToolChain toolchain = config.getToolChain();

			// MCU
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			// The option found by superclass id is set to the name held in the inherited mcu
			// field.
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());

			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
			for (CfgInfoContext cfgInfoContext : map.keySet()) {
				IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);
				String providerId = "specsFile"; //$NON-NLS-1$
				// Rewrite example with prefix "tc-": the command "x-gcc" lacks the prefix, keeps
				// only "gcc" after the last hyphen, and becomes "tc-gcc". A command that already
				// contains the prefix is left as is, and an empty prefix changes nothing because
				// every string contains it.
				String runCommand = bi.getProviderRunCommand(providerId);
				// Prepend the toolchain prefix to the specs provider command
				if (!runCommand.contains(prefix)) {
					if (runCommand.contains("-")) {
						runCommand = runCommand.substring(runCommand.lastIndexOf("-") + 1);	
					}
					bi.setProviderRunCommand(providerId, prefix+runCommand);
				}
				try {
					// A failed save is only printed, and the discovery reset below still runs for
					// this context.
					bi.save();
				} catch (CoreException e1) {
					e1.printStackTrace();
				}
				
				
				// An empty DiscoveredPathInfo is stored for this context, replacing paths and
				// symbols found earlier, and the cached discovered info is then dropped, so the
				// next discovery run starts from nothing with the new command.
				DiscoveredPathInfo pathInfo = new DiscoveredPathInfo(project);
				InfoContext infoContext = cfgInfoContext.toInfoContext();
				DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance();
				try {
					dsiStore.saveDiscoveredScannerInfoToState(project, infoContext, pathInfo);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				
				CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();
				cdpManager.removeDiscoveredInfo(project, cfgInfoContext);
				
				// Looks up the same entry as bi; when present, the collector of its selected
				// profile is also cleared if it supports deleteAll.
				IScannerConfigBuilderInfo2 existingInfo = map.get(cfgInfoContext);
				if(existingInfo != null){
					ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
					String id = existingInfo.getSelectedProfileId();
					SCProfileInstance profileInstance = scpManager.getSCProfileInstance(project, infoContext, id);
					IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
					if (collector instanceof IScannerInfoCollectorCleaner) {
						((IScannerInfoCollectorCleaner)collector).deleteAll(project);
					}
					existingInfo = null;
					
				}
				
			}
			
		}
		// Build info is saved before discovery runs so the builder reads the option and command
		// just set.
		ManagedBuildManager.saveBuildInfo(project, true);
	
		// Trigger scanner discovery
		for (IConfiguration config : configs) {
			ScannerConfigBuilder.build(config, 
					1, 
					new NullProgressMonitor());
		}
		
		// Add includes and symbol
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
		// Both entries are workspace paths: for project "ABC1_STDPERIPH" they are
		// "/ABC1_STDPERIPH" and "/ABC1_STDPERIPH/inc". They are appended to each language
		// setting's current list with no check for entries already present.
		for (ICConfigurationDescription conf: cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			CIncludePathEntry entry = new CIncludePathEntry("/"+project.getName(), ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry entry1 = new CIncludePathEntry("/"+project.getName()+"/"+INCLUDE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
				projectIncludePaths.add(entry);
				projectIncludePaths.add(entry1);
				lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);

				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				// The macro is flagged built-in and read-only, and right after this every
				// macro-file entry is replaced by an empty list.
				listMacro.add(new CMacroEntry(MACRO_STDPERIPH, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
				// Clear macro file entries
				List<ICLanguageSettingEntry> listEntries = new ArrayList<ICLanguageSettingEntry>();
                lang.setSettingEntries(ICSettingEntry.MACRO_FILE, listEntries);
			}
		}
		// None of the language-setting changes take effect until the description is written back
		// here; a CoreException from this call leaves addOptions, and initAsStaticLib prints it
		// and still copies sources.
		CoreModel.getDefault().setProjectDescription(project, cdesc, true, null);
	}     
	
	private void createStructure(IProject project, IProgressMonitor monitor) {
		// Both folders are created with force and local set; a CoreException, such as for a folder
		// that already exists, is printed, and if creating src fails then inc is not attempted.
		monitor.subTask("Create library structure");

		try {
			IFolder ifolder = project.getFolder(SOURCES_DIR);
			ifolder.create(true, true, monitor);
			
			ifolder = project.getFolder(INCLUDE_DIR);
			ifolder.create(true, true, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copy StdPeriph drivers in project
	 */
	private void copySources(IProject project, IProgressMonitor monitor) {
		// Nothing is copied when no firmware file is set; a read or create failure is printed and
		// ends the copy at the failing file.
		if (firmwareFile != null) {
			try {
				copyStdPeriph(project, firmwareFile.getAbsolutePath());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copy StdPeriph drivers
	 */
	private void copyStdPeriph(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		// Example: for family "ABC1", a listing that holds "ABC1xx_StdPeriph_Driver" selects that
		// directory; the first match in listFiles order wins, and that order is not specified.
		File parentDir = new File(rootPath, STDPERIPH_PARENT_SRC);
		File stdPeriphDir = null;
		
		if (parentDir.exists()) {
			for (File f : parentDir.listFiles()) {
				if (f.getName().endsWith(STDPERIPH_DIR_SUFFIX)
						&& f.getName().toLowerCase().contains(family.getName().toLowerCase())) {
					stdPeriphDir = f;
					break;
				}
			}
		}
		
		// Without a matching driver directory nothing is copied, not even the configuration files.
		if (stdPeriphDir == null || !stdPeriphDir.exists()) {
			return;
		}
		String fileContents;
		//copy root files to project
		for (File file : stdPeriphDir.listFiles()) {
			// Top-level files of the driver directory go to the project root; contents are read as
			// a string and re-encoded with the platform default charset.
			if (file.isFile()) {
				fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
				InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
				IFile iFile = project.getFile(file.getName());
				// IFile.create throws when the file already exists; that CoreException leaves this
				// method, so the later groups are not copied.
				iFile.create(contents, true, null);
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);		
			}
		}
		
		// Add configuration files (if any)
		String confProjectLoc;
		try {
			// Per-family configuration folder in the plugin resources:
			// <resources>/<BASE_LIB_DIR>/<family in lower case>/StdPeriph_Driver; its files also
			// land in the project root, after the driver's top-level files.
			confProjectLoc = MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.BASE_LIB_DIR
									+ File.separatorChar + family.getName().toLowerCase() + File.separatorChar
									+ STDPERIPH_CONF_DIR;
			File stdPeriphConfDir = new File(confProjectLoc);
			if (stdPeriphConfDir.exists()) {
				
				for (File file : stdPeriphConfDir.listFiles()) {
					if (file.isFile()) {
						fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
						InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
						IFile iFile = project.getFile(file.getName());
						iFile.create(contents, true, null);
						iFile.refreshLocal(IResource.DEPTH_ONE, null);
						project.refreshLocal(IResource.DEPTH_INFINITE, null);		
					}
				}
			}
			
			
		} catch (URISyntaxException e2) {
			// Only resource-location and read failures are caught here; a CoreException from
			// create still leaves the method.
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		// Add Includes
		File incDir = new File(stdPeriphDir, INCLUDE_DIR);
		// Headers go to inc, made earlier by createStructure; only entries accepted by isCFile at
		// this single level are copied, with no descent into subfolders.
		if (incDir.exists()) {
			for (File file : incDir.listFiles()) {
				if (isCFile(file)) {
					fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(INCLUDE_DIR + File.separatorChar + file.getName());
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);		
				}
			}
		}
		
		// Add Sources
		File srcDir = new File(stdPeriphDir, SOURCES_DIR);
		
		// Sources go to src with the same filter and the same single-level listing.
		if (srcDir.exists()) {
			for (File file : srcDir.listFiles()) {
				if (isCFile(file)) {
					fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(SOURCES_DIR + File.separatorChar + file.getName());
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}			
			}
		}
	}
	
	/**
	 * @return template for the creation of the library
	 */
	private static String getTemplate() {
		// Path of the zip imported by initAsStaticLib; null, after printing the error, when the
		// resource location cannot be resolved.
		try {
			return MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.TEMPLATES_DIR
					+ File.separatorChar + "static_lib" + File.separatorChar + "template_static_lib.zip";
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get includes for project (needed for adding includes when using static library)
	 */
	@Override
	public ArrayList<String> getIncludes() {
		// Workspace paths in the same form addOptions registers, inc first; the list is empty
		// while no project is set, that is before initAsStaticLib.
		ArrayList<String> includeList = new ArrayList<String>();
		
		if (project != null) {
			includeList.add("/"+project.getName()+"/"+INCLUDE_DIR);
			includeList.add("/"+project.getName());
		}
				
		return includeList;
	}

	@Override
	public void initWithinProject(IProgressMonitor monitor) {
		// Files are copied first; include paths are added even if the copy found nothing or
		// failed, since copy failures are only printed.
		copySourcesInProject(parentProject, monitor);

		// Add includes
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
		for (ICConfigurationDescription conf: cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			// The library lives in a folder named by getProjectName inside the parent, so for
			// parent "app" and family "ABC1" the paths are "/app/ABC1_STDPERIPH" and
			// "/app/ABC1_STDPERIPH/inc". No macro is added in this mode.
			CIncludePathEntry entry = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName(), ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry entry1 = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName()+"/"+INCLUDE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
				projectIncludePaths.add(entry);
				projectIncludePaths.add(entry1);
				lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
				
			}
		}
		try {
			// A failed commit is only printed.
			CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	
	}
	
	private void copySourcesInProject(IProject project, IProgressMonitor monitor) {
		// Same guard and error handling as copySources, but the target is the parent project.
		if (firmwareFile != null) {
			try {
				copyStdPeriphInProject(project, firmwareFile.getAbsolutePath());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Follows copyStdPeriph with the same directory search and copy order, but every target path
	 * is prefixed with getProjectName(), and missing parent folders are created first because
	 * IFile.create fails when its parent does not exist.
	 */
	private void copyStdPeriphInProject(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File parentDir = new File(rootPath, STDPERIPH_PARENT_SRC);
		File stdPeriphDir = null;
		
		if (parentDir.exists()) {
			for (File f : parentDir.listFiles()) {
				if (f.getName().endsWith(STDPERIPH_DIR_SUFFIX)
						&& f.getName().toLowerCase().contains(family.getName().toLowerCase())) {
					stdPeriphDir = f;
					break;
				}
			}
		}
		
		if (stdPeriphDir == null || !stdPeriphDir.exists()) {
			return;
		}
		
		String fileContents;
		//copy root files to project
		for (File file : stdPeriphDir.listFiles()) {
			if (file.isFile()) {
				fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
				InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
				// A top-level file "x.h" lands at "ABC1_STDPERIPH/x.h" in the parent for family
				// "ABC1".
				IFile iFile = project.getFile(getProjectName() + File.separatorChar + file.getName());
				if (!iFile.getParent().exists()) {
					// mkdirs builds the whole missing folder chain in the parent, so the first
					// file of each group creates the library folder or its inc or src subfolder.
					ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
				}
				iFile.create(contents, true, null);
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);		
			}
		}
		
		// Add configuration files (if any)
		String confProjectLoc;
		try {
			// Configuration files land next to the driver's top-level files in the library folder.
			confProjectLoc = MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.BASE_LIB_DIR
									+ File.separatorChar + family.getName().toLowerCase() + File.separatorChar
									+ STDPERIPH_CONF_DIR;
			File stdPeriphConfDir = new File(confProjectLoc);
			if (stdPeriphConfDir.exists()) {
				
				for (File file : stdPeriphConfDir.listFiles()) {
					if (file.isFile()) {
						fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
						InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
						IFile iFile = project.getFile(getProjectName() + File.separatorChar + file.getName());
						if (!iFile.getParent().exists()) {
							ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
						}
						iFile.create(contents, true, null);
						iFile.refreshLocal(IResource.DEPTH_ONE, null);
						project.refreshLocal(IResource.DEPTH_INFINITE, null);		
					}
				}
			}
			
			
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		// Add Includes
		File incDir = new File(stdPeriphDir, INCLUDE_DIR);
		if (incDir.exists()) {
			for (File file : incDir.listFiles()) {
				if (isCFile(file)) {
					fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					// Headers land at <projectName>/inc/<name> inside the parent project.
					IFile iFile = project.getFile(getProjectName() + File.separatorChar + INCLUDE_DIR + File.separatorChar +file.getName());
					if (!iFile.getParent().exists()) {
						ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
					}
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);		
				}
			}
		}
		
		// Add Sources
		File srcDir = new File(stdPeriphDir, SOURCES_DIR);
		
		if (srcDir.exists()) {
			for (File file : srcDir.listFiles()) {
				if (isCFile(file)) {
					fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					// Sources land at <projectName>/src/<name> inside the parent project.
					IFile iFile = project.getFile(getProjectName() + File.separatorChar + SOURCES_DIR + File.separatorChar+file.getName());
					if (!iFile.getParent().exists()) {
						ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
					}
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}			
			}
		}
	}

	

}
