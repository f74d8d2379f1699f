/*
 * Sets up the CMSIS core and device files of the parent project's family, either as a separate
 * workspace project built as a static library or as a folder inside the parent project. The
 * constructors read the board and mcu option values from the parent's default toolchain and
 * resolve them to a Board, an Mcu and a Family. init first calls getLocalFirmware, which finds a
 * "StdPeriph" firmware on the board (or on the mcu when there is no board), downloads and extracts
 * it, and stores the result in firmwareFile. It then branches on asStaticLib. The static path
 * creates the library project from a template zip, sets its mcu option, resets scanner discovery,
 * adds include paths and copies the files. The in-project path copies the files under a folder
 * named by getProjectName inside the parent and adds matching include paths to the parent.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.ImportProjectManager;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.FileUtils;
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
import org.eclipse.cdt.core.settings.model.ICIncludePathEntry;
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
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * One instance serves one parent project. Every field except project and firmwareFile is fixed by
 * the constructors, and the copy steps depend on init having set firmwareFile first.
 */
@Deprecated
public class CmsisLibrary_o implements IMCULibrary {

	/**
	 * Appended to the family name, so family "STM32F4" gives "STM32F4_CMSIS". The result names
	 * both the workspace library project and the subfolder used inside the parent project.
	 */
	private static String PROJECT_SUFFIX = "_CMSIS";

	/**
	 * Destination folder names. The include paths are built from the same constants, so changing
	 * one keeps the copied files and the include entries in step.
	 */
	private static String CORE_DIR = "core";
	private static String DEVICE_DIR = "device";

	/**
	 * Relative to the extracted firmware root and built with the platform separator. Only the .h
	 * and .c files directly inside it are copied.
	 */
	private static String CORE_SRC = "Libraries" + File.separatorChar + "CMSIS" + File.separatorChar + "Include";
	/**
	 * Holds one subfolder per family. The first subfolder whose name contains the family name,
	 * compared without case, is taken.
	 */
	private static String DEVICE_PARENT_SRC = "Libraries" + File.separatorChar + "CMSIS" + File.separatorChar + "Device" + File.separatorChar + "ST";
	/**
	 * Tried only when the primary device path does not exist. Its own existence is not checked
	 * before it is listed.
	 */
	private static String DEVICE_PARENT_SRC_ALT = "Libraries" + File.separatorChar + "CMSIS" + File.separatorChar + "ST";
	/**
	 * Both are resolved against the chosen family device folder. Headers and templates land in the
	 * same destination folder.
	 */
	private static String DEVICE_CHILDREN_INC = "Include";
	private static String DEVICE_CHILDREN_SRC = "Source" + File.separatorChar + "Templates";

	/**
	 * Toolchain prefix that is prepended to the specs-file discovery run command in addOptions.
	 */
	private String prefix;
	private Family family;
	private Mcu mcu;
	private Board board;
	/**
	 * Null until setProject is called. Only initAsStaticLib sets it, so in the in-project mode
	 * getIncludes returns an empty list and exists returns false unless a caller sets it.
	 */
	private IProject project;
	// Set the parent project when initializing library within project
	private IProject parentProject;
	/**
	 * Root of the extracted firmware, assigned by init. The copy methods do nothing while it is
	 * null or missing.
	 */
	private File firmwareFile;
	/**
	 * Chooses between initAsStaticLib and initWithinProject inside init.
	 */
	private boolean asStaticLib;

	/**
	 * Same as the three-argument form with asStaticLib false. Each lookup dereferences the build
	 * info, the default configuration and the option in one chain, so the parent must already
	 * carry the board and mcu options.
	 */
	public CmsisLibrary_o(IProject parentProject, String prefix) {
		this.parentProject = parentProject;
		this.prefix = prefix;
		
		this.board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		this.mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		// The family is the parent of the target named by the mcu option. It is found from the mcu
		// alone, even when a board is set.
		this.family = MCUIdeResources.getInstance().getFamilyFromId(MCUIdeResources.getInstance().getTarget(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()).getParentId());
		this.asStaticLib = false;
	}
	
	/**
	 * The board, mcu and family are resolved exactly as in the other constructor. Only the stored
	 * mode differs.
	 */
	public CmsisLibrary_o(IProject parentProject, String prefix, boolean asStaticLib) {
		this.parentProject = parentProject;
		this.prefix = prefix;
		
		this.board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		this.mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		this.family = MCUIdeResources.getInstance().getFamilyFromId(MCUIdeResources.getInstance().getTarget(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()).getParentId());
		this.asStaticLib = asStaticLib; 
	}
	
	@Override
	public String getProjectName() {
		// Returns null when the family could not be resolved. Both init paths build names and
		// paths from this value.
		if (family != null) return family.getName() + PROJECT_SUFFIX;
		return null;
	}
		
	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

	@Override
	public void init(IProgressMonitor monitor) {
		// When no firmware is found, or the extracted path does not exist, neither init path runs
		// and nothing is reported.
		firmwareFile = getLocalFirmware(monitor);
		if (firmwareFile != null && firmwareFile.exists()) {
			if (isStaticLib()) {
				initAsStaticLib(monitor);
			}
			else {
				initWithinProject(monitor);
			}
		}
	}

	@Override
	public void initAsStaticLib(IProgressMonitor monitor) {
		// Create project if needed
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The project field is set before the existence check. An existing library project is
		// therefore reused by getIncludes and exists, but it is not re-imported, reconfigured or
		// re-copied.
		IProject proj = workspace.getRoot().getProject(getProjectName());
		setProject(proj);
		if (!proj.exists()) {
			ImportProjectManager importManager = new ImportProjectManager(monitor);
			// Imports the template archive into the workspace under the library name. That makes
			// the project created by getProject real before the manifest step.
			importManager.archiveIntoWorkspace(getTemplate(), getProjectName());
			
			// Update .cproject manifest
			try {
				// Each step's CoreException is only printed, so a failed manifest replacement does
				// not stop folder creation, option setup or copying.
				TargetLibrariesManager.replaceCProjectManifest(proj);
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
			
			// Create library folders structure
			createStructure(project, monitor);
			
			// Configure library options
			try {
				// Runs after the folders exist, so the include entries it adds point at real
				// folders before the files are copied into them.
				addOptions(project, monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
			// Copy library files
			copySources(project, monitor);
		}
	}
	
	/**
	 * Returns a new array one longer than tab with element appended. A length-2 input gives a
	 * length-3 result with element at index 2, and tab itself is left as it was.
	 */
	private static IProject[] insertIntoArray(IProject[] tab, IProject element) { 
        final int length = tab.length; 
        IProject[] dest = new IProject[length+1]; 
        System.arraycopy(tab, 0, dest, 0, length);
        dest[length] = element;
        return dest; 
    } 
	
	/**
	 * For each configuration it sets the mcu option, rewrites the specs-file run command and
	 * clears the scanner discovery state. After the loop it saves the build info, reruns scanner
	 * discovery and appends the core and device include paths. It returns with no change when the
	 * project has no managed build info.
	 */
	private void addOptions(IProject project, IProgressMonitor monitor) throws CoreException {		
		monitor.subTask("Configure library option");
		// Set mcu option
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null) {
			return;
		}
		
		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			IToolChain toolchain = config.getToolChain();
			
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			// The option gets the mcu name resolved in the constructor, so mcu must not be null
			// here.
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());
			
			// Get the list of ScannerConfigBuilder
			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
			for (CfgInfoContext cfgInfoContext : map.keySet())
			{
				// Change Configuration builder
				IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);
			    
			    // Change the run command
				String providerId = "specsFile";
				String runCommand = bi.getProviderRunCommand(providerId);
				
				// Commands already holding the prefix are left alone. Otherwise the text after the
				// last "-" is kept and the prefix is prepended, so prefix "arm-none-eabi-" and
				// command "x-gcc" give "arm-none-eabi-gcc". A command with no "-" keeps the
				// whole text after the prefix.
				if (!runCommand.contains(prefix)) {
					if (runCommand.contains("-")) {
						runCommand = runCommand.substring(runCommand.lastIndexOf("-") + 1);
					}
				    bi.setProviderRunCommand(providerId, prefix + runCommand);
				}				
				 
			    // A failed save is only printed, and the discovery reset below still runs.
			    try {
					bi.save();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			    			    
			    // Reset the discovered informations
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
								
				// Same entry as bi, fetched again. The null check only guards the profile lookup
				// and the collector cleanup that follow.
				IScannerConfigBuilderInfo2 buildInfo2 = map.get(cfgInfoContext);
				if (buildInfo2 == null)
					continue;

				//get scanner info collector
				ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
				String selectedProfileId = buildInfo2.getSelectedProfileId();
				
				SCProfileInstance profileInstance = scpManager.getSCProfileInstance(project, infoContext, selectedProfileId);
				
				// The collector's stored entries are deleted only when it implements the cleaner
				// interface. Other collectors are left as they are.
				IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
				if (collector instanceof IScannerInfoCollectorCleaner)
					((IScannerInfoCollectorCleaner) collector).deleteAll(project);
	
				buildInfo2 = null;
			}			
		}
		// Saved after the loop, so the new mcu option and run commands are persisted before the
		// scanner rebuild below reads them.
		ManagedBuildManager.saveBuildInfo(project, true);
		
		//trigger rebuild of scanner config
		for(IConfiguration config : configs) {
			// Runs once per configuration after the save, so discovery uses the rewritten command
			// and the new mcu value.
			ScannerConfigBuilder.build(config, 1, new NullProgressMonitor());
		}
		
		// Add project include paths
		ICProjectDescription cdesc;
		// The entries are workspace paths, e.g. "/STM32F4_CMSIS/core" and "/STM32F4_CMSIS/device".
		// They are appended after the existing entries of every language setting in each
		// configuration's root folder.
		cdesc  = CoreModel.getDefault().getProjectDescription(project);
		
		ICConfigurationDescription[] descriptions = cdesc.getConfigurations();
		for (ICConfigurationDescription conf : descriptions) {
			// Get root folder configuration to change library includes scope
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			
			CIncludePathEntry entry = new CIncludePathEntry("/" + project.getName() + "/" + CORE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry entry1 = new CIncludePathEntry("/" + project.getName() + "/" + DEVICE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
			
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				
				projectIncludePaths.add(entry);
				projectIncludePaths.add(entry1);
				
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}
		}	
		
		// Save project description changes
		CoreModel.getDefault().setProjectDescription(project, cdesc, true , null);
	}
	
	/**
	 * Creates the folders with force and local set. Both creations share one try block, so an
	 * exception on the device folder leaves the core folder uncreated and is only printed.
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
	 * Core files are copied before device files in one try block, so an exception while copying
	 * the core skips every device file.
	 */
	private void copySources(IProject project, IProgressMonitor monitor) {		
		if (firmwareFile != null && firmwareFile.exists()) {
			try {
				// copy core
				copyCore(project, firmwareFile.getAbsolutePath());
				// copy device source and headers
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
	 * Returns the first firmware of type "StdPeriph" in the target's list. Otherwise it recurses
	 * into the parent, e.g. board, then its parent, and so on, and returns null once the chain
	 * ends.
	 */
	private Firmware getStdFirmware(ITargetPart target) {
		if (target != null) {
			for (Firmware firmware : target.getListFirmwares()) {
				if (firmware.getType().equals("StdPeriph")) return firmware;
			}
			// not found in target, search in parent
			return getStdFirmware(target.getParent());
		}
		return null;
	}
	
	/**
	 * Returns at once when the core folder is absent. Each file's text is read, turned back into
	 * bytes with the default charset and created in the library's core folder, with a refresh
	 * after each file.
	 */
	private void copyCore(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File coreDir = new File(rootPath, CORE_SRC);
		if (!coreDir.exists()) return;
		
		for (File file : coreDir.listFiles()) {
			if (isCFile(file)) {
				String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
				InputStream contents = new ByteArrayInputStream(fileContents.getBytes());				
				IFile iFile = project.getFile(CORE_DIR + File.separatorChar + file.getName());
				iFile.create(contents, true, null);
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		}
	}
	
	/**
	 * Picks the device folder by family-name substring, e.g. family "STM32F4" matches "STM32F4xx".
	 * The first match in listFiles order wins. Headers are copied before the templates, into the
	 * same device folder.
	 */
	private void copyDevice(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File parentDeviceDir = new File(rootPath, DEVICE_PARENT_SRC);
		
		if (!parentDeviceDir.exists()) {
			// Default is not OK, try fallback
			parentDeviceDir = new File(rootPath, DEVICE_PARENT_SRC_ALT);
		}	  
		File deviceDir = null; 

		for (File dir : parentDeviceDir.listFiles()) {
			if (dir.getName().toLowerCase().contains(family.getName().toLowerCase())) {
				deviceDir = dir;
				break;
			}
		}
		// With no matching family folder, no device files are copied, and the core files already
		// copied stay in place.
		if (deviceDir == null) return;
		
		// Copy all header files
		File incDir = new File(deviceDir, DEVICE_CHILDREN_INC);
		
		for (File file : incDir.listFiles()) {
			if (isCFile(file)) {
				String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
				InputStream contents = new ByteArrayInputStream(fileContents.getBytes());				
				IFile iFile = project.getFile(DEVICE_DIR + File.separatorChar + file.getName());
				iFile.create(contents, true, null);
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		}
		
		// Copy source files (template and system...)
		File srcDir = new File(deviceDir, DEVICE_CHILDREN_SRC);
		
		for (File file : srcDir.listFiles()) {
			if (isCFile(file)) {
				String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
				InputStream contents = new ByteArrayInputStream(fileContents.getBytes());				
				IFile iFile = project.getFile(DEVICE_DIR + File.separatorChar + file.getName());
				iFile.create(contents, true, null);
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		}
	}
	
	/**
	 * The suffix test is case-sensitive, so "a.h" and "b.c" pass while "a.H" or "start.s" are
	 * skipped.
	 */
	private boolean isCFile(File file) {
		return (file.getName().endsWith(".h") || file.getName().endsWith(".c"));
	}
		
	/**
	 * Builds the template zip path under the plugin resource location. On either exception it
	 * prints the error and returns null, which is then passed to archiveIntoWorkspace.
	 */
	private static String getTemplate() {
		try {
			return MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.TEMPLATES_DIR + File.separatorChar + "static_lib" + File.separatorChar + "template_static_lib.zip";
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public ArrayList<String> getIncludes() {
		ArrayList<String> includeList = new ArrayList<String>();
		if (project != null) {
			includeList.add("/" + project.getName() + "/" + CORE_DIR);
			includeList.add("/" + project.getName() + "/" + DEVICE_DIR);
		}
		return includeList;
	}
	
	/**
	 * Each string becomes a workspace-path include entry. The entries are added to every language
	 * setting of each configuration's root folder of the library project held in the project
	 * field, not the parent, so project must be set. A failed save is only printed.
	 */
	@Override
	public void addInclude(ArrayList<String> includeList,
			IProgressMonitor monitor) {
		// Add project include paths
		ICProjectDescription cdesc;
		cdesc  = CoreModel.getDefault().getProjectDescription(project);
		
		ICConfigurationDescription[] descriptions = cdesc.getConfigurations();
		for (ICConfigurationDescription conf : descriptions) {
			// Get root folder configuration to change library includes scope
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			
			ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
			for (String incl : includeList) {
				includeEntries.add(new CIncludePathEntry(incl, ICSettingEntry.VALUE_WORKSPACE_PATH));
			}
			
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				
				for (ICIncludePathEntry entry : includeEntries) {
					projectIncludePaths.add(entry);
				}
								
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}
		}	
		
		// Save project description changes
		try {
			CoreModel.getDefault().setProjectDescription(project, cdesc, true , null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void initWithinProject(IProgressMonitor monitor) {
		copySourcesInProject(parentProject, monitor);
		
		// Add project include paths
		ICProjectDescription cdesc;
		cdesc  = CoreModel.getDefault().getProjectDescription(parentProject);
		
		ICConfigurationDescription[] descriptions = cdesc.getConfigurations();
		for (ICConfigurationDescription conf : descriptions) {
			// Get root folder configuration to change library includes scope
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			
			CIncludePathEntry entry = new CIncludePathEntry("/" + parentProject.getName() + "/" + getProjectName() + "/" + CORE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry entry1 = new CIncludePathEntry("/" + parentProject.getName() + "/" + getProjectName() + "/" + DEVICE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
			
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				
				projectIncludePaths.add(entry);
				projectIncludePaths.add(entry1);
				
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}
		}	
		
		// Save project description changes
		try {
			CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true , null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same guard and error handling as copySources. An exception in the core copy skips
	 * every device file.
	 */
	private void copySourcesInProject(IProject project, IProgressMonitor monitor) {		
		if (firmwareFile != null && firmwareFile.exists()) {
			try {
				// copy core
				copyCoreInProject(project, firmwareFile.getAbsolutePath());
				// copy device source and headers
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
	
	
	private void copyCoreInProject(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File coreDir = new File(rootPath, CORE_SRC);
				
		if(coreDir.exists()) {
			for (File file : coreDir.listFiles()) {
				if (isCFile(file)) {
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());				
					IFile iFile = project.getFile(getProjectName() + File.separatorChar + CORE_DIR + File.separatorChar + file.getName());
					
					if(!iFile.getParent().exists())
					{
						// Create the parent folder in the filesystem
				        ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
					}
				    	
				    iFile.create(contents, true, null);
				    iFile.refreshLocal(IResource.DEPTH_ONE, null);
				    project.refreshLocal(IResource.DEPTH_INFINITE, null);
					}
			}
		}
	}
	
	/**
	 * Finds the device folder the same way as copyDevice, including the fallback path and the
	 * first family-name match. It only differs in writing under the library-named folder of the
	 * given project.
	 */
	private void copyDeviceInProject(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException {
		File parentDeviceDir = new File(rootPath, DEVICE_PARENT_SRC);
		
		if (!parentDeviceDir.exists()) {
			// Default is not OK, try fallback
			parentDeviceDir = new File(rootPath, DEVICE_PARENT_SRC_ALT);
		}
		
		File deviceDir = null; 

		for (File dir : parentDeviceDir.listFiles()) {
			if (dir.getName().toLowerCase().contains(family.getName().toLowerCase())) {
				deviceDir = dir;
				break;
			}
		}
		if (deviceDir == null) return;
		
		// Copy all header files
		File incDir = new File(deviceDir, DEVICE_CHILDREN_INC);
		
		// Headers are copied first. Each loop creates the device folder when it is missing.
		for (File file : incDir.listFiles()) {
			if (isCFile(file)) {
				String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
				InputStream contents = new ByteArrayInputStream(fileContents.getBytes());				
				IFile iFile = project.getFile(getProjectName() + File.separatorChar + DEVICE_DIR + File.separatorChar + file.getName());
				
				if(!iFile.getParent().exists())
				{
					// Create the parent folder in the filesystem
			        ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
				}
				
				iFile.create(contents, true, null);
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		}
		
		// Copy source files (template and system...)
		File srcDir = new File(deviceDir, DEVICE_CHILDREN_SRC);
		
		for (File file : srcDir.listFiles()) {
			if (isCFile(file)) {
				String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
				InputStream contents = new ByteArrayInputStream(fileContents.getBytes());				
				IFile iFile = project.getFile(getProjectName() + File.separatorChar + DEVICE_DIR + File.separatorChar + file.getName());
				if(!iFile.getParent().exists())
					ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
				iFile.create(contents, true, null);
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		}
	}
	
	@Override
	public File getLocalFirmware(IProgressMonitor monitor) {
		ITargetPart target =null;
		// Search the firmware in the board, or in the mcu if there is no board
		if (board != null) target = board;
		else target = mcu;
		Firmware firmware = getStdFirmware(target);
		
		if (firmware != null) {
			try {
				// The archive is downloaded into the roaming firmware location, and its local path
				// is passed to the extractor. The extractor returns the library root that the copy
				// methods read from.
				String path = FileUtils.download(firmware.getUrl(), MCUIdePlugin.getRoamingFirmwareLocation(), monitor);
				File firmwareFile = STM32LibUtils.extractLibraryFromZip(path, MCUIdePlugin.getRoamingFirmwareLocation(), monitor);
				return firmwareFile;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean isStaticLib() {
		return asStaticLib;
	}

	@Override
	public boolean exists() {
		// True only when a project handle is set and that project exists in the workspace. In the
		// in-project mode the handle stays null unless setProject was called.
		if (project != null && project.exists()) {
			return true;
		}
		return false;
	}

}
