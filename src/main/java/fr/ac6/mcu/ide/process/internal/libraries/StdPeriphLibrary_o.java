/*
 * Sets up the standard peripheral driver library for an MCU project. The constructor reads the
 * board and MCU from the parent project's default toolchain options and resolves the family from
 * the MCU target's parent. The init method finds the firmware listed for the board, or for the MCU
 * if there is no board, then downloads and extracts it into firmwareFile. It then copies the
 * driver sources into one of two places. In static-library mode they go into a separate workspace
 * project, which is unpacked from a zipped template and then has its folders, options and sources
 * set up. Otherwise they go into a subfolder of the parent project, and only the include paths are
 * updated.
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
import org.eclipse.cdt.core.settings.model.CMacroEntry;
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
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * ST Driver Library manager
 */
@Deprecated
public class StdPeriphLibrary_o implements IMCULibrary{

	/**
	 * Subfolder under the plugin's per-family resource directory whose files are copied next to
	 * the top-level driver files, in both copy modes.
	 */
	private static String STDPERIPH_CONF_DIR = "StdPeriph_Driver";
	/**
	 * Appended to the family name to form the library project name, or the subfolder name in
	 * within-project mode; a family named X gives X_STDPERIPH.
	 */
	private static String PROJECT_SUFFIX = "_STDPERIPH";
	/**
	 * Folder under the extracted firmware root that is scanned for the driver directory.
	 */
	private static String STDPERIPH_PARENT_SRC = "Libraries";
	/**
	 * A driver directory qualifies only if its name ends with this suffix and also contains the
	 * family name, compared in lower case.
	 */
	private static String STDPERIPH_DIR_SUFFIX = "_StdPeriph_Driver";

	/**
	 * Defined with an empty value as a builtin, read-only macro, and only in the static-library
	 * project.
	 */
	private final static String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER";

	/**
	 * Folder names used both when reading the firmware driver directory and when writing the
	 * destination layout.
	 */
	private static String SOURCES_DIR = "src";
	private static String INCLUDE_DIR = "inc";

	/**
	 * Toolchain prefix written in front of the scanner discovery command in addOptions.
	 */
	private String prefix;
	/**
	 * Resolved once in the constructor; getProjectName and both copy methods depend on it being
	 * non-null.
	 */
	private Family family;
	private Mcu mcu;
	/**
	 * Takes precedence over mcu when getLocalFirmware picks the target whose firmware list is
	 * searched.
	 */
	private Board board;

	/**
	 * Library project; only initAsStaticLib or setProject assigns it, so it stays null in
	 * within-project mode and getIncludes then returns an empty list.
	 */
	private IProject project;
	/**
	 * Supplies the board and MCU options, and in within-project mode receives the copied sources
	 * and include paths.
	 */
	private IProject parentProject;

	/**
	 * Extracted firmware root set by init; null when no firmware was found or the download failed,
	 * in which case no copying happens.
	 */
	private File firmwareFile;

	/**
	 * Chooses between the static-library path and the within-project path in init.
	 */
	private boolean asStaticLib;

	/**
	 * Board and MCU are looked up by the values of the board and MCU options in the parent's
	 * default configuration. The family comes from the parent id of the target for the MCU value.
	 * This form always uses within-project mode.
	 */
	public StdPeriphLibrary_o(IProject parentProject, String prefix) {
		this.parentProject = parentProject;		
		this.prefix=prefix;
		board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		family = MCUIdeResources.getInstance().getFamilyFromId(MCUIdeResources.getInstance().getTarget(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()).getParentId());
		asStaticLib = false;
	}

	/**
	 * Same lookups as the two-argument constructor, with the mode chosen by the caller.
	 */
	public StdPeriphLibrary_o(IProject parentProject, String prefix, boolean asStaticLib) {
		this.parentProject = parentProject;		
		this.prefix=prefix;		
		board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		family = MCUIdeResources.getInstance().getFamilyFromId(MCUIdeResources.getInstance().getTarget(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()).getParentId());
		this.asStaticLib = asStaticLib;
	}

	@Override
	public IProject getProject() {
		return project;
	}
	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Downloads and extracts again on every call; if no firmware exists, the call leaves the
	 * workspace unchanged.
	 */
	@Override
	public void init(IProgressMonitor monitor) {
		firmwareFile = getLocalFirmware(monitor);

		if(firmwareFile!=null && firmwareFile.exists()){
			if(isStaticLib())
				initAsStaticLib(monitor);
			else
				initWithinProject(monitor);
		}

	}

	@Override
	public void initAsStaticLib(IProgressMonitor monitor){
		// The project field is set before the existence check, so an existing library project is
		// still exposed through getProject, getIncludes and exists.
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName());
		setProject(proj);
		// An existing project is reused as it stands: no folders, options or sources are added
		// again.
		if(!proj.exists()){
			ImportProjectManager importManager = new ImportProjectManager(monitor);
			// Unpacks the static-library template archive into a new workspace project with the
			// derived name.
			importManager.archiveIntoWorkspace(getTemplate(), getProjectName());

			try {
				TargetLibrariesManager.replaceCProjectManifest(proj);
			}
			catch (CoreException e1) {
				e1.printStackTrace();
			}

			// Folders are created before copySources, which writes into inc and src. Options are
			// applied first, so the copied files land in a configured project.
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
	 * Returns null when the family could not be resolved.
	 */
	@Override
	public String getProjectName(){
		if(family!=null)
			return family.getName()+PROJECT_SUFFIX;
		else
			return null;
	}

	/**
	 * Returns a new array one slot longer with the element last; for example, a length-2 input
	 * gives length 3 with the element at index 2. The input array itself is not changed.
	 */
	private static IProject[] insertIntoArray(IProject[] tab, IProject element){
		int length = tab.length;
		IProject[] dest = new IProject[length+1];
		System.arraycopy(tab, 0, dest, 0, length);
		dest[length] = element;
		return dest;
	}

	/**
	 * Works through every configuration of the library project. It sets the MCU option and
	 * rewrites the specsFile discovery command with the prefix, then clears the cached scanner
	 * data and saves. It rebuilds scanner info and finally adds the project-root and inc include
	 * paths and the driver macro to every language setting. The method returns quietly when the
	 * project has no managed build info.
	 */
	@SuppressWarnings("restriction")
	private void addOptions(IProject project, IProgressMonitor monitor) throws CoreException{

		monitor.subTask("Configure library option");

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if(buildInfo==null) return;

		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();			
		for (IConfiguration config : configs) {

			IToolChain toolchain = config.getToolChain();

			// Configure MCU
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			// The MCU name is written into each configuration so the template's configurations
			// target this library's MCU.
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());

			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);

			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
			for (CfgInfoContext cfgInfoContext : map.keySet()) {
				IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);

				// Only this discovery provider's command is rewritten; other providers keep their
				// commands.
				String providerId = "specsFile";
				String runCommand = bi.getProviderRunCommand(providerId);

				// Rename Language scanner discovery command line
				if(!runCommand.contains(prefix)){
					// Only a command that does not already contain the prefix is rewritten, so
					// running this again leaves a prefixed command as it is.
					if(runCommand.contains("-")){
						// truncate compiler prefix
						runCommand = runCommand.substring(runCommand.lastIndexOf("-") + 1);
					}
					// Everything up to and including the last dash is dropped before the prefix is
					// added. With prefix "arm-none-eabi-" and command "abc-gcc", the result is
					// "arm-none-eabi-gcc".
					bi.setProviderRunCommand(providerId, prefix+runCommand);
				}

				try {
					// A failed save is only printed, and the loop continues with the remaining
					// contexts.
					bi.save();
				} catch (CoreException e) {
					e.printStackTrace();
				}

				// remove the cached scanner info
				DiscoveredPathInfo pathInfo = new DiscoveredPathInfo(project);

				InfoContext infoContext = cfgInfoContext.toInfoContext();
				DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance();				
				try {
					dsiStore.saveDiscoveredScannerInfoToState(project, infoContext, pathInfo);
				} catch (CoreException e) {
					e.printStackTrace();
				}

				// signal to the builder that it needs to reevaluate the scanner info
				// because the tool-command has changed.
				CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();
				cdpManager.removeDiscoveredInfo(project, cfgInfoContext);

				// This is the same entry as bi, looked up again; the null check guards the
				// collector cleanup.
				IScannerConfigBuilderInfo2 buildInfo2 = map.get(cfgInfoContext);
				if (buildInfo2 != null) {

					ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();

					String selectedProfileId = buildInfo2.getSelectedProfileId();
					SCProfileInstance profileInstance = scpManager.getSCProfileInstance(
							project, infoContext, selectedProfileId);

					// Stored collector data is deleted only when the collector supports cleaning.
					IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
					if (collector instanceof IScannerInfoCollectorCleaner) {
						((IScannerInfoCollectorCleaner) collector).deleteAll(project);
					}

					buildInfo2 = null;
				}
			}
		}
		// Build info is saved before the scanner builds below, so they see the new MCU value and
		// discovery commands.
		ManagedBuildManager.saveBuildInfo(project, true);

		for (IConfiguration config : configs) {
			// Scanner info is rebuilt per configuration with a fresh monitor, so the caller's
			// monitor does not track this step.
			ScannerConfigBuilder.build(config, 1, new NullProgressMonitor());
		}

		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);		
		ICConfigurationDescription[] descConfigs = cdesc.getConfigurations();

		for (ICConfigurationDescription conf : descConfigs) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
				
			// Workspace paths to the project root and to its inc folder. The same two entries are
			// added to every language setting of the configuration.
			CIncludePathEntry entry = new CIncludePathEntry("/"+project.getName(), ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry entry1 = new CIncludePathEntry("/"+project.getName()+"/"+INCLUDE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
				
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];

				// Includes
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				projectIncludePaths.add(entry);
				projectIncludePaths.add(entry1);

				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);

				// Macros
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				listMacro.add(new CMacroEntry(MACRO_STDPERIPH, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);

				// Reset macro files
				lang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}
		}
		// Apply new configuration
		CoreModel.getDefault().setProjectDescription(project, cdesc, true, null);
	}

	/**
	 * Appends each workspace path in includeList to the include paths of every language setting in
	 * every configuration of the library project, not the parent. A failure while applying the
	 * description is only printed.
	 */
	@Override
	public void addInclude(ArrayList<String> includeList, IProgressMonitor monitor) {
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);		
		ICConfigurationDescription[] configurations = cdesc.getConfigurations();

		for (ICConfigurationDescription conf : configurations) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			// Entries are built per configuration, from the same path strings each time.
			ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<>();
			for (String incl : includeList) {				
				includeEntries.add(new CIncludePathEntry(incl, ICSettingEntry.VALUE_WORKSPACE_PATH));
			}
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];

				// Includes
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				for (ICIncludePathEntry entry : includeEntries) {
					projectIncludePaths.add(entry);
				}
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);				
			}
		}
		// Apply new configuration
		try {
			CoreModel.getDefault().setProjectDescription(project, cdesc, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both folders are created with force set. If the first create throws, for example because src
	 * already exists, the inc folder is not attempted, because the second create sits in the same
	 * try.
	 */
	private void createStructure(IProject project, IProgressMonitor monitor){
		monitor.subTask("Create library structure");
		try {
			
			// Create Sources folder
			IFolder ifolder = project.getFolder(SOURCES_DIR);
			ifolder.create(true, true, monitor);
			
			// Create Include folder
			ifolder = project.getFolder(INCLUDE_DIR);
			ifolder.create(true, true, monitor);

		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without an extracted firmware root; copy failures are printed rather than
	 * rethrown.
	 */
	private void copySources(IProject project, IProgressMonitor monitor){
		if(firmwareFile!=null){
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
	 * Copies the driver files into the library project, in four steps. Top-level driver files and
	 * the plugin's family configuration files go to the project root, and .c and .h files go from
	 * inc and src into the matching folders. Only the first directory under Libraries that matches
	 * the suffix and family rule is used, in the order returned by listFiles.
	 */
	private void copyStdPeriph(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException{

		File parentDir = new File(rootPath, STDPERIPH_PARENT_SRC);		
		File stdPeriphDir = null;		

		for(File f : parentDir.listFiles()){
			if(f.getName().endsWith(STDPERIPH_DIR_SUFFIX)&&f.getName().toLowerCase().contains(family.getName().toLowerCase())){
				stdPeriphDir = f;
				break;
			}
		}

		// If the folder is found
		if(stdPeriphDir!=null){

			// Copy firmware
			for(File file : stdPeriphDir.listFiles()){
				// Subdirectories are skipped here; only inc and src are copied, by the later
				// loops.
				if(file.isFile()){
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					// Contents are read as text and encoded again with the platform default
					// charset.
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(file.getName());
					// If a file of that name already exists, create throws. The exception leaves
					// this method, the remaining files are skipped, and copySources only prints
					// it.
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					// The whole project is refreshed after each file, not once at the end.
					project.refreshLocal(IResource.DEPTH_INFINITE, null);					
				}
			}
			// Copy configuration file
			try {
				// Per-family configuration files come from the plugin's resources under
				// BASE_LIB_DIR/<family in lower case>/StdPeriph_Driver, not from the downloaded firmware.
				String confProjectLoc = MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.BASE_LIB_DIR + File.separatorChar + family.getName().toLowerCase()+ File.separatorChar + STDPERIPH_CONF_DIR;
				File stdPeriphConfDir = new File(confProjectLoc);
				// These files land at the project root next to the top-level firmware files, so a
				// shared name would make create throw.
				for(File file : stdPeriphConfDir.listFiles()){
					if(file.isFile()){
						String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
						InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
						IFile iFile = project.getFile(file.getName());
						iFile.create(contents, true, null);
						iFile.refreshLocal(IResource.DEPTH_ONE, null);
						project.refreshLocal(IResource.DEPTH_INFINITE, null);					
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Copy firmware inc
			File incDir = new File(stdPeriphDir, INCLUDE_DIR);
			for(File file : incDir.listFiles()){
				// Only .c and .h files are taken from inc; the same filter applies to src below.
				if(isCFile(file)){
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(INCLUDE_DIR+File.separatorChar+file.getName());
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			}
			// Copy firmware src
			File srcDir = new File(stdPeriphDir, SOURCES_DIR);
			for(File file : srcDir.listFiles()){
				if(isCFile(file)){
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(SOURCES_DIR+File.separatorChar+file.getName());
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			}
		}
	}

	/**
	 * Returns the first firmware of type "StdPeriph" in the target's own list. If there is none,
	 * it recurses to the parent and gives null once it passes the top of the chain.
	 */
	private Firmware getStdFirmware(ITargetPart target){
		if(target!=null){
			for(Firmware firmware : target.getListFirmwares()){
				if(firmware.getType().equals("StdPeriph")){
					return firmware;		
				}
			}
			return getStdFirmware(target.getParent());
		}
		return null;
	}

	/**
	 * The suffix check is case-sensitive, so names ending in ".H" or ".C" are not copied.
	 */
	private boolean isCFile(File file){
		if(file.getName().endsWith(".h")||file.getName().endsWith(".c")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Path to the static-library template zip in the plugin resources; null if the resource
	 * location cannot be resolved.
	 */
	private static String getTemplate(){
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
		ArrayList<String> includeList = new ArrayList<>();

		if(project!=null){
			includeList.add("/"+project.getName()+"/"+INCLUDE_DIR);
			includeList.add("/"+project.getName());
		}

		return includeList;
	}

	/**
	 * Puts the driver files in a subfolder of the parent project named after getProjectName, and
	 * adds that folder and its inc folder to the includes. Unlike the static-library path, it adds
	 * no macro and does not change the MCU option or the scanner settings.
	 */
	@Override
	public void initWithinProject(IProgressMonitor monitor) {

		// Add source folder
		copySourcesInProject(parentProject, monitor);

		// Update includes
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);		
		ICConfigurationDescription[] configurations = cdesc.getConfigurations();

		for (ICConfigurationDescription conf : configurations) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();

			// With a parent named App and a family named X, the entries are /App/X_STDPERIPH and
			// /App/X_STDPERIPH/inc.
			CIncludePathEntry entry = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName(), ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry entry1 = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName()+"/"+INCLUDE_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);

			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];

				// Includes
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				projectIncludePaths.add(entry);
				projectIncludePaths.add(entry1);
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}
		}
		// Apply new configuration
		try {
			// Failure to apply the description is only printed; the copied files stay in place.
			CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without an extracted firmware root; copy failures are printed rather than
	 * rethrown.
	 */
	private void copySourcesInProject(IProject project, IProgressMonitor monitor){
		if(firmwareFile!=null){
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
	 * Uses the same directory search and file selection as copyStdPeriph, but writes every file
	 * under the getProjectName subfolder of the given project. It creates any missing parent
	 * folders before each file.
	 */
	private void copyStdPeriphInProject(IProject project, String rootPath) throws MalformedURLException, IOException, CoreException{

		File parentDir = new File(rootPath, STDPERIPH_PARENT_SRC);		
		File stdPeriphDir = null;		

		for(File f : parentDir.listFiles()){
			if(f.getName().endsWith(STDPERIPH_DIR_SUFFIX)&&f.getName().toLowerCase().contains(family.getName().toLowerCase())){
				stdPeriphDir = f;
				break;
			}
		}

		// If the folder is found
		if(stdPeriphDir!=null){

			// Copy firmware
			for(File file : stdPeriphDir.listFiles()){
				if(file.isFile()){
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(getProjectName()+File.separatorChar+file.getName());
					// The subfolder does not exist for the first file, so it is created on demand
					// instead of by a separate structure step.
					if(!iFile.getParent().exists())
						ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));					
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);					
				}
			}
			// Copy configuration file
			try {
				String confProjectLoc = MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.BASE_LIB_DIR + File.separatorChar + family.getName().toLowerCase()+ File.separatorChar + STDPERIPH_CONF_DIR;
				File stdPeriphConfDir = new File(confProjectLoc);
				for(File file : stdPeriphConfDir.listFiles()){
					if(file.isFile()){
						String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
						InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
						IFile iFile = project.getFile(getProjectName()+File.separatorChar+file.getName());
						if(!iFile.getParent().exists())
							ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
						iFile.create(contents, true, null);
						iFile.refreshLocal(IResource.DEPTH_ONE, null);
						project.refreshLocal(IResource.DEPTH_INFINITE, null);					
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Copy firmware inc
			File incDir = new File(stdPeriphDir, INCLUDE_DIR);
			for(File file : incDir.listFiles()){
				if(isCFile(file)){
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					// Files from inc keep the inc level inside the subfolder, matching the second
					// include path added by initWithinProject.
					IFile iFile = project.getFile(getProjectName()+File.separatorChar+INCLUDE_DIR+File.separatorChar+file.getName());
					if(!iFile.getParent().exists())
						ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			}
			// Copy firmware src
			File srcDir = new File(stdPeriphDir, SOURCES_DIR);
			for(File file : srcDir.listFiles()){
				if(isCFile(file)){
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(getProjectName()+File.separatorChar+SOURCES_DIR+File.separatorChar+file.getName());
					if(!iFile.getParent().exists())
						ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
					iFile.create(contents, true, null);
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			}
		}
	}
	
	@Override
	public File getLocalFirmware(IProgressMonitor monitor){
		File firmwareFile = null;
		ITargetPart target;
		// A resolved board is searched first, so its firmware list and parent chain are used
		// instead of the MCU's.
		if(board!=null){
			target = board;
		}else{
			target = mcu;
		}
		Firmware firmware = getStdFirmware(target);
		if(firmware!=null){
			// Download and extract firmware
			try {
				String path = FileUtils.download(firmware.getUrl(), MCUIdePlugin.getRoamingFirmwareLocation(), monitor);
				firmwareFile = STM32LibUtils.extractLibraryFromZip(path,MCUIdePlugin.getRoamingFirmwareLocation(), monitor);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		return firmwareFile;
	}

	@Override
	public boolean isStaticLib() {
		return asStaticLib;
	}

	@Override
	public boolean exists() {
		if(project!=null&&project.exists())
			return true;
		else
			return false;
	}


}
