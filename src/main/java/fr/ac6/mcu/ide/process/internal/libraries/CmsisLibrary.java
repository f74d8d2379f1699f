/*
 * Builds a CMSIS library for the selected MCU family, either as its own workspace project or as a
 * subfolder of the parent project. In the static route, initAsStaticLib does its work only when
 * the project named after the family does not exist yet. It then unpacks the static-library
 * template, replaces its manifest and creates the core and device folders. Next it sets the MCU
 * option, prefixes the specs command and resets discovered scanner info, adds include paths, and
 * finally copies headers and templates from firmwareFile. initWithinProject copies the same files
 * under the parent project and adds the matching include paths there. Most failures are printed
 * and the remaining steps go on.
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

public class CmsisLibrary extends AbstractMCULibrary {

	/**
	 * Appended to the family name to form the library project name, so a family named "Fam" gives
	 * "Fam_CMSIS".
	 */
	private static String PROJECT_SUFFIX = "_CMSIS";
	
	private static String CORE_DIR = "core";
	private static String DEVICE_DIR = "device";
	
	/**
	 * Resolved against the firmware root; only files directly in this folder are copied, into the
	 * core folder.
	 */
	private static String CORE_SRC = "Libraries"+File.separatorChar+"CMSIS"+File.separatorChar+"Include";
	private static String DEVICE_PARENT_SRC = "Libraries"+File.separatorChar+"CMSIS"+File.separatorChar+"Device"+File.separatorChar+"ST";
	/**
	 * Used only when the first device parent path does not exist under the firmware root.
	 */
	private static String DEVICE_PARENT_SRC_ALT = "Libraries"+File.separatorChar+"CMSIS"+File.separatorChar+"ST";
	private static String DEVICE_CHILDREN_INC = "Include";
	/**
	 * Like the Include folder, this is looked up inside the family-matched device folder, and both
	 * end up flat in the same device folder.
	 */
	private static String DEVICE_CHILDREN_SRC = "Source"+File.separatorChar+"Templates";	
	
	
	public CmsisLibrary(IProject parentProject, String prefix) {
		super (parentProject, prefix);
	}
	
	public CmsisLibrary(IProject parentProject, String prefix, boolean asStaticLib) {
		super (parentProject, prefix, asStaticLib);
	}


		
	/**
	 * Returns null while no family is set.
	 */
	@Override
	public String getProjectName() {
		if (family!=null)
			return family.getName()+PROJECT_SUFFIX;
		else
			return null; 
	}	
		
	
	
	/**
	 * An existing project of that name is reused untouched: no template, options or sources are
	 * applied to it. The order matters. The folders must exist before copySources, because
	 * copyCore and copyDevice create files without creating their parent folders. addOptions runs
	 * before the copy, and its CoreException only stops option and include setup, not the copy.
	 */
	@Override
	public void initAsStaticLib(IProgressMonitor monitor) {
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName());
		setProject(proj);
		if (!proj.exists()) {
			ImportProjectManager importManager = new ImportProjectManager(monitor);
			importManager.archiveIntoWorkspace(getTemplate(), getProjectName());
			try {
				TargetLibrariesManager.replaceCProjectManifest(proj);
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
			createStructure(project, monitor);
				try {
					addOptions(project, monitor);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			copySources(project, monitor);
		}
		
	}

	/**
	 * For every managed configuration this sets the MCU option to mcu's name. For every
	 * scanner-discovery context it makes the "specsFile" provider command start with prefix, then
	 * clears previously discovered paths. After saving the build info it reruns scanner discovery
	 * for each configuration. Last, it appends the core and device include paths to every language
	 * setting. Returns early, changing nothing, when the project has no managed build info.
	 */
	private void addOptions(IProject project, IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Configure library option");
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null) return;
		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		
		for (IConfiguration config : configs) {
			IToolChain toolchain = config.getToolChain();
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());
			
// Scanner configuration:
			
			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
			for (CfgInfoContext cfgInfoContext : map.keySet()) {
				IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);
				String providerId = "specsFile";
				
				String runCommand = bi.getProviderRunCommand(providerId);
				
				// The contains check keeps a second run from prefixing twice. Otherwise only the
				// text after the last hyphen anywhere in the command is kept. For example,
				// "other-gcc" becomes "gcc" and then prefix+"gcc".
				if(!runCommand.contains(prefix)) {
					if(runCommand.contains("-")) { // Get rid of prefix
						runCommand = runCommand.substring(runCommand.lastIndexOf("-") + 1);
					}
					
					bi.setProviderRunCommand(providerId, prefix+runCommand);
				}
				
				try {
					// A failed save is only printed, and the steps below go on regardless.
					bi.save();
				} catch (CoreException e) {
					e.printStackTrace();
				}
							
				// Saving an empty DiscoveredPathInfo overwrites the stored discovery state for
				// this context. Dropping the cached info and, where supported, the collector's
				// data then ensures the rediscovery run later starts from nothing.
				DiscoveredPathInfo pathInfo = new DiscoveredPathInfo(project);
				InfoContext infoContext = cfgInfoContext.toInfoContext();
							
				DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance ();
				try {
					dsiStore.saveDiscoveredScannerInfoToState(project, infoContext, pathInfo);
				} catch (CoreException e) {
					e.printStackTrace();
				}

				CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();
				cdpManager.removeDiscoveredInfo(project, cfgInfoContext);

				// Same key as bi, so this is the same builder-info entry.
				IScannerConfigBuilderInfo2 buildInfo2 = map.get(cfgInfoContext);

				if (buildInfo2 != null) {

					ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
					String selectedProfileId = buildInfo2.getSelectedProfileId();

					// The profile instance is found through the context's selected profile id, so
					// the collector cleared is the one that profile uses.
					SCProfileInstance profileInstance = scpManager.getSCProfileInstance(project, infoContext, selectedProfileId);

					// the scanner config builder must implement
					// IScannerInfoCollectorCleaner, to support automatic 
					// cleanup, otherwise ignore
					IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
					if (collector instanceof IScannerInfoCollectorCleaner) {
						((IScannerInfoCollectorCleaner) collector).deleteAll(project);
					}

					buildInfo2 = null;
				}
			}
		}
		// Saved before the discovery builds so they see the new MCU option and run command.
		ManagedBuildManager.saveBuildInfo(project, true);
		for(IConfiguration config : configs)
			ScannerConfigBuilder.build(config, 1, new NullProgressMonitor());
		
// Add include paths:

		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
		// Entries are appended without checking for ones already present, so running this again on
		// the same project would list each path twice.
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			
			// Workspace-relative paths, the same two strings getIncludes returns; for a project
			// "Fam_CMSIS" they are "/Fam_CMSIS/core" and "/Fam_CMSIS/device".
			CIncludePathEntry entry = new CIncludePathEntry("/"+project.getName()+"/"+CORE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry entry1 = new CIncludePathEntry("/"+project.getName()+"/"+DEVICE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);

			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];

				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);

				projectIncludePaths.add(entry);
				projectIncludePaths.add(entry1);
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);				
			}
		}
		// Language-setting edits take effect only when the description is written back. A
		// CoreException here propagates to initAsStaticLib, which prints it.
		CoreModel.getDefault().setProjectDescription(project, cdesc, true, null);
	}

	/**
	 * Both folder creations share one try, so if creating device fails (for instance because it
	 * exists) core is not created either.
	 */
	private void createStructure(IProject project, IProgressMonitor monitor) {
		monitor.subTask("Create library structure");
		try {
			IFolder ifolder = project.getFolder(DEVICE_DIR);
			ifolder.create(true, true, monitor);
			ifolder = project.getFolder(CORE_DIR);
			ifolder.create(true, true, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Does nothing when firmwareFile is unset or absent on disk. An exception while copying core
	 * skips the device copy entirely.
	 */
	private void copySources(IProject project, IProgressMonitor monitor) {
		if (firmwareFile!=null && firmwareFile.exists()) {
			try {
				copyCore(project, firmwareFile.getAbsolutePath());
				copyDevice(project, firmwareFile.getAbsolutePath());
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
	 * Not recursive: subfolders of the include folder are ignored, and only entries accepted by
	 * isCFile are copied. Each file is read as text and re-encoded with getBytes, then refreshed
	 * so the workspace sees it.
	 */
	private void copyCore(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File  coreDir = new File(rootPath, CORE_SRC);
		if (coreDir.exists()) {
			for (File file : coreDir.listFiles()) {
				if (isCFile(file)) {
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());

					IFile iFile = project.getFile(CORE_DIR+File.separatorChar+file.getName());
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);					
				}
			}
		}
	}	

	
	/**
	 * The device folder is the first child of the device parent whose name contains the family
	 * name, ignoring case. For example, family "Abc" matches a folder "ABCxx". If several match,
	 * File.listFiles order decides. With no match, nothing is copied.
	 */
	private void copyDevice(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File  parentDeviceDir = new File(rootPath, DEVICE_PARENT_SRC);
		if (!parentDeviceDir.exists())
			parentDeviceDir = new File(rootPath, DEVICE_PARENT_SRC_ALT);
		File deviceDir = null;
		if (parentDeviceDir.exists()) {
			for (File dir : parentDeviceDir.listFiles()) {
				if (dir.getName().toLowerCase().contains(family.getName().toLowerCase())) {
					deviceDir = dir;
					break;
				}
			}
		}
		if (deviceDir == null)
			return;
		
		// Headers and template sources both land flat in the device folder next to each other.
		File  incDir = new File(deviceDir, DEVICE_CHILDREN_INC);
		if (incDir.exists()) {
			for (File file : incDir.listFiles()) {
				if (isCFile(file)) {
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());

					IFile iFile = project.getFile(DEVICE_DIR+File.separatorChar+file.getName());
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);					
				}
			}
		}

		File  srcDir = new File(deviceDir, DEVICE_CHILDREN_SRC);
		if (srcDir.exists()) {
			for (File file : srcDir.listFiles()) {
				if (isCFile(file)) {
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());

					IFile iFile = project.getFile(DEVICE_DIR+File.separatorChar+file.getName());
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);					
				}
			}
		}
	}	

	
	/**
	 * Builds the path to template_static_lib.zip under the plugin's templates folder. Returns null
	 * when the resource location cannot be resolved, and that null is handed on to
	 * archiveIntoWorkspace.
	 */
	private static String getTemplate() {
		try {
			return MCUIdePlugin.getResourceLocation()+File.separatorChar+MCUIdeResources.TEMPLATES_DIR+File.separatorChar+"static_lib"+File.separatorChar+"template_static_lib.zip";
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Empty while no project is set; otherwise the same two workspace paths addOptions registers.
	 */
	@Override
	public ArrayList<String> getIncludes() {
		ArrayList<String> includeList = new ArrayList<String>();
		if (project!=null) {
			includeList.add("/"+project.getName()+"/"+CORE_DIR);
			includeList.add("/"+project.getName()+"/"+DEVICE_DIR);
		}
		
		return includeList;
	}
	
	/**
	 * Unlike the static route, no MCU option or scanner setup is touched here. Files go under
	 * "<parent>/<projectName>/core" and "/device". The include paths added to every language
	 * setting carry that extra level, so family "Fam" in parent "P" gives "/P/Fam_CMSIS/core". A
	 * failed save of the description is only printed.
	 */
	@Override
	public void initWithinProject(IProgressMonitor monitor) {
		copySourcesInProject(parentProject, monitor);
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			
			CIncludePathEntry entry = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName()+"/"+CORE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry entry1 = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName()+"/"+DEVICE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);


			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];

				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);

				projectIncludePaths.add(entry);
				projectIncludePaths.add(entry1);

				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);				
			}
		}
		try {
			CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}		
	}

	private void copySourcesInProject(IProject project, IProgressMonitor monitor) {
		if (firmwareFile!=null && firmwareFile.exists()) {
			try {
				copyCoreInProject(project, firmwareFile.getAbsolutePath());
				copyDeviceInProject(project, firmwareFile.getAbsolutePath());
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
	 * With no createStructure step here, missing parent folders are created per file through
	 * ProcessHelper.mkdirs before create.
	 */
	private void copyCoreInProject(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File  coreDir = new File(rootPath, CORE_SRC);
		if (coreDir.exists()) {
			for (File file : coreDir.listFiles()) {
				if (isCFile(file)) {
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());

					IFile iFile = project.getFile(getProjectName() + File.separatorChar +CORE_DIR+File.separatorChar+file.getName());
					if (!iFile.getParent().exists())
						ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);					
				}
			}
		}
	}	

	
	/**
	 * Same family matching as copyDevice. Here the early return only happens when the parent
	 * folder exists but no child matches.
	 */
	private void copyDeviceInProject(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File  parentDeviceDir = new File(rootPath, DEVICE_PARENT_SRC);
		if (!parentDeviceDir.exists())
			parentDeviceDir = new File(rootPath, DEVICE_PARENT_SRC_ALT);
		if (parentDeviceDir.exists()) {
			File deviceDir = null;
			for (File dir : parentDeviceDir.listFiles()) {
				if (dir.getName().toLowerCase().contains(family.getName().toLowerCase())) {
					deviceDir = dir;
					break;
				}
			}
			if (deviceDir == null)
				return;

			File  incDir = new File(deviceDir, DEVICE_CHILDREN_INC);
			if (incDir.exists()) {
				for (File file : incDir.listFiles()) {
					if (isCFile(file)) {
						String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
						InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
						IFile iFile = project.getFile(getProjectName() + File.separatorChar + DEVICE_DIR+File.separatorChar+file.getName());
						// Folders are created on demand, as in copyCoreInProject.
						if (!iFile.getParent().exists())
							ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));

						iFile.create(contents, true, null);
						iFile.refreshLocal(IResource.DEPTH_ONE, null);
						project.refreshLocal(IResource.DEPTH_INFINITE, null);					
					}
				}
			}

			File  srcDir = new File(deviceDir, DEVICE_CHILDREN_SRC);
			if (srcDir.exists()) {
				for (File file : srcDir.listFiles()) {
					if (isCFile(file)) {
						String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
						InputStream contents = new ByteArrayInputStream(fileContents.getBytes());

						IFile iFile = project.getFile(getProjectName() + File.separatorChar + DEVICE_DIR+File.separatorChar+file.getName());
						if (!iFile.getParent().exists())
							ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
						iFile.create(contents, true, null);
						iFile.refreshLocal(IResource.DEPTH_ONE, null);
						project.refreshLocal(IResource.DEPTH_INFINITE, null);					
					}
				}
			}
		}
	}	
}
