/*
 * Builds and configures the C projects that hold a target's firmware library, using a
 * FirmwareScript chosen from the parent project's board and the library type. The constructor
 * reads the board and MCU from the parent's default toolchain options and resolves the script, and
 * every later step depends on those values. The launch methods run fixed sequences. They create or
 * reuse a static library project, have the script copy library files into it, and write toolchain
 * options, include paths and macros into its CDT description. They then link it to the parent
 * project through a reference and include paths. Other variants put the library straight into the
 * parent project, and static helpers scan folders on disk to find header and source directories.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.firmware.MCUFirmwarePlugin;
import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredPathInfo;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.cdt.make.internal.core.scannerconfig2.SCProfileInstance;
import org.eclipse.cdt.make.internal.core.scannerconfig2.ScannerConfigProfileManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class FirmwarePopulateEngine {

	/**
	 * Appended to libProjectName to form the workspace project name, so board "BoardA" with type
	 * "hal" gives the project "boarda_hal_lib".
	 */
	private static String LIBNAME_SUFFIX = "_lib";
	public static final String PATH_SEPARATOR = "/";
	public static final String SCRIPT_NAME_SEPARATOR = "_";
	public static final String EXT_HEADER_FILE = ".h";
	public static final String EXT_SOURCE_C_FILE = ".c";
	public static final String EXT_SOURCE_CPP_FILE = ".cpp";
	
	/**
	 * The two library type values compared in addOptionsToLibProject to pick which driver macro is
	 * defined in the library project.
	 */
	public static final String STD_PERIPH_LIB = "stdperiph";
	public static final String HAL_LIB = "hal";
	
	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER";
	private static final String MACRO_HAL = "USE_HAL_DRIVER";
	
	private static final String FIRMWARE_SCRIPTS_DIRECTORY = "firmware_scripts";
	
	/**
	 * CDT build variable put in front of relative include folders so the path resolves against the
	 * directory of the project that owns the setting.
	 */
	private static final String VAR_PROJECT_DIR = "${ProjDirPath}";
		
	/**
	 * Set by createStaticLibProject. It stays null until a launch that creates or reuses the
	 * library project has run, which exists() checks for.
	 */
	private IProject libProject;
	
	private IProject parentProject;
	
	private Board board;
	private Mcu mcu;
		
	private String prefix;
	
	private String libProjectName;
	private String libType;
	
	private FirmwareScript firmwareScript;
		
	/**
	 * Components chosen by the caller. They are passed unchanged to the firmware script for the
	 * add-library, project, exclusion and component-symbol steps.
	 */
	private ArrayList<String> listComponents;
			
	/**
	 * Set true only when createStaticLibProject finds the library project already in the
	 * workspace. launch and launchLib then skip the first population and base option setup, and
	 * only add components.
	 */
	private boolean alreadyExists = false;
	
	/**
	 * Reads the board and MCU option values from the parent's default configuration toolchain and
	 * looks both up by name. The board must resolve, because its name builds libProjectName and
	 * selects the firmware script. For board "BoardA" and type "hal" the name becomes
	 * "boarda_hal".
	 */
	public FirmwarePopulateEngine(IProject parentProject, String libType, ArrayList<String> listComponents, String prefix) {
		this.parentProject = parentProject;
		this.board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		this.mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		this.prefix = prefix;
		this.listComponents = listComponents;		
		this.libType = libType;
		this.libProjectName = (board.getName() + FirmwarePopulateEngine.SCRIPT_NAME_SEPARATOR + this.libType).toLowerCase();
		
		// Resolved once here and reused by every populate, symbol and exclusion step.
		// firmwareScriptExists runs the same lookup without building an engine.
		this.firmwareScript = getFirmwareScript(board, this.libType);
	}
	
	/**
	 * Generate the library project and populate it. 
	 * Generate project and add library components
	 * 
	 * @param monitor
	 */
	public void launch(IProgressMonitor monitor) {
		// Order matters. The library project must exist before files are copied into it, include
		// paths are computed from the headers copied onto disk, and the parent is linked last so
		// its reference can map to the library's configurations.
		createStaticLibProject(libProjectName, monitor);
		
		// A reused library project already has its base files and options, so only the chosen
		// components are added to it.
		if(!alreadyExists) {
			populateAutoLib(monitor);
			try {
				addOptionsToLibProject(monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		populateAddLib(monitor);
		try {
			// Runs after populateAddLib because the include list comes from scanning the library
			// folder on disk for headers, which now includes the added components.
			addLibOptionsToLibProject(monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		// The firmware script fills the parent project with its own files for the selected
		// components before the parent is linked to the library.
		populateProject(monitor);
		addOptionToParentProject(monitor);
	}
	
	/**
	 * Generate the library project and populate it, without populating the parent project.
	 * 
	 * @param monitor
	 */
	public void launchLib(IProgressMonitor monitor) {
		// Same steps as launch, except that the firmware script does not populate the parent
		// project. The parent still gets the reference and include paths.
		createStaticLibProject(libProjectName, monitor);
		
		if(!alreadyExists) {
			populateAutoLib(monitor);
			try {
				addOptionsToLibProject(monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		populateAddLib(monitor);
		try {
			addLibOptionsToLibProject(monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		addOptionToParentProject(monitor);
	}
	/**
	 * Populate a bare project.
	 * @param monitor
	 */
	public void launchBareProject(IProgressMonitor monitor) {		
		populateBareProject(monitor);
	}
	/**
	 * Populate library into the parent project
	 * 
	 * @param monitor
	 */
	public void launchWithinProject(IProgressMonitor monitor) {		
		// Copies the library into the parent project itself, so include paths are taken from the
		// parent's own folders and no separate library project or reference is made.
		populateLibIntoProject(monitor);
		populateProject(monitor);
		addOptionToFullProject(monitor);
	}
	/**
	 * Like launchWithinProject, but without the script's project population step.
	 */
	public void launchWithinLibProject(IProgressMonitor monitor) {		
		populateLibIntoProject(monitor);
		addOptionToFullProject(monitor);
	}
	
	public IProject getLibProject() {
		return this.libProject;
	}
	
	private void createStaticLibProject(String projectName, IProgressMonitor monitor) {
		
		// Getting a handle creates nothing. The project is only created when it is absent from the
		// workspace.
		this.libProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName + LIBNAME_SUFFIX);
		if(!this.libProject.exists()){
			try {
				// Create project
				TargetLibrariesManager.createNewCDTProject(projectName + LIBNAME_SUFFIX, monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}				
		} else {
			// The existing project is kept as it is and reused. Its files and options are not
			// rebuilt.
			alreadyExists = true;
		}
	}
		
	/**
	 * Writes the first-time configuration of a new library project. Prefix, board and MCU options
	 * are set per configuration, scanner discovery is reset and rerun, and then include paths,
	 * target defines and the driver macro are added. Returns without change when the project has
	 * no managed build info.
	 */
	private void addOptionsToLibProject(IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Configure library option");
		
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(libProject);
		if (buildInfo == null) {
			return;
		}
		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			IToolChain toolchain = config.getToolChain();
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix");
			ManagedBuildManager.setOption(config, toolchain, option, prefix);
			option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");
			ManagedBuildManager.setOption(config, toolchain, option, board.getName());
			option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());
			
			// Set FPU option
			if(mcu.hasFpu()) {
				option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu");
				ManagedBuildManager.setOption(config, toolchain, option, mcu.getFpuOptionValue());						
				// The hard float ABI is set only when the MCU has an FPU; otherwise both FPU
				// options keep their defaults.
				option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.floatabi");
				ManagedBuildManager.setOption(config, toolchain, option, "fr.ac6.managedbuild.option.gnu.cross.floatabi.hard");
			}
			
			/// Reset specs file
			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
			for (CfgInfoContext cfgInfoContext : map.keySet()) {
				IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);
				// Only the specsFile provider's command is touched. A null command means that
				// provider gives none, and it is left alone.
				String providerId = "specsFile";
				String runCommand = bi.getProviderRunCommand(providerId);
				// The command is rewritten only when it does not already use the prefix. The part
				// after the last '-' is kept, so "abc-gcc" with prefix "xyz-" becomes "xyz-gcc".
				// With no '-', the prefix is prepended to the whole command.
				if(runCommand != null && !runCommand.contains(prefix)) {
					if(runCommand.contains("-")) {
						runCommand = runCommand.substring(runCommand.lastIndexOf("-") + 1);								
					}
					bi.setProviderRunCommand(providerId, prefix + runCommand);
				}
				// Saved even when the command did not change. A save failure is printed and the
				// loop goes on.
				try {
					bi.save();
				} catch (CoreException e) {
					e.printStackTrace();
				}

				DiscoveredPathInfo pathInfo = new DiscoveredPathInfo(libProject);
				InfoContext infoContext = cfgInfoContext.toInfoContext();
				DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance();
				//Save the newly discovered scanner info to persistent store
				try {
					dsiStore.saveDiscoveredScannerInfoToState(libProject, infoContext, pathInfo);
				} catch (CoreException e) {
					e.printStackTrace();
				}

				// Drops the cached discovered info for this context. It then asks the selected
				// profile's collector, when it supports cleaning, to delete everything it
				// collected, so discovery starts over with the new prefix.
				CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();
				cdpManager.removeDiscoveredInfo(libProject, cfgInfoContext);						
				IScannerConfigBuilderInfo2 buildInfo2 = map.get(cfgInfoContext);
				if(buildInfo2 != null) {
					ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
					
					String selectedProfileId = buildInfo2.getSelectedProfileId();
					SCProfileInstance profileInstance = scpManager.getSCProfileInstance(libProject, infoContext, selectedProfileId);
					IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
					if(collector instanceof IScannerInfoCollectorCleaner) {
						((IScannerInfoCollectorCleaner) collector).deleteAll(libProject);
					}
					buildInfo2 = null;
				}
			}								
		}
		// Options are saved before the scanner builds below, so discovery runs with the new
		// prefix, board and MCU.
		ManagedBuildManager.saveBuildInfo(libProject, true);
		
		for (IConfiguration iConfiguration : configs) {
			// Runs scanner discovery for each configuration with a throwaway progress monitor.
			ScannerConfigBuilder.build(iConfiguration, 1, new NullProgressMonitor());
		}
		
		// Language settings are edited on this description and only take effect when
		// setProjectDescription is called at the end.
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(libProject);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			// Defines come from the target hierarchy named by the library project's own board or
			// MCU option, which was set and saved above.
			ICLanguageSettingEntry[] projectDefines = getDefines(libProject).toArray(new ICLanguageSettingEntry[0]);
			
			ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
			for (String incl : getLibraryIncludes()) {
				// Each relative header folder found under the library project, for example "/Inc",
				// becomes "${ProjDirPath}/Inc".
				includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + incl, 4));
			}
			
			for(int idx = 0; idx < languageSettings.length; ++idx) {
				ICLanguageSetting lang = languageSettings[idx];
				
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				// Update library includes
				for (ICIncludePathEntry entry : includeEntries) {
					// This method runs only on a library project created by this launch, so the
					// entries are appended straight after the existing ones.
					projectIncludePaths.add(entry);						
				}
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
				
				// Update project symbols
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				for (ICLanguageSettingEntry define : projectDefines) {
					listMacro.add(define);
				}
				// STD_PERIPH_LIB selects USE_STDPERIPH_DRIVER and HAL_LIB selects USE_HAL_DRIVER.
				// The macro is added as a built-in, read-only entry with an empty value.
				String libMacro = "";
				if(libType.equals(STD_PERIPH_LIB)) {
					libMacro = MACRO_STDPERIPH;
				}
				if(libType.equals(HAL_LIB)) {
					libMacro = MACRO_HAL;
				}
				listMacro.add(new CMacroEntry(libMacro, "" , ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);						
				// Macro file entries are replaced by an empty list for every language.
				lang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}
		}
		CoreModel.getDefault().setProjectDescription(libProject, cdesc, true, null);
	}
	
	/**
	 * Turns the target symbol map into built-in, read-only macro entries. The map value,
	 * CDefine.getDefineValue(), becomes the macro name and the macro value is left empty. HashMap
	 * iteration gives no fixed order.
	 */
	private ArrayList<ICLanguageSettingEntry> getDefines(IProject project) {
		ArrayList<ICLanguageSettingEntry> listDefines = new ArrayList<>();
		
		Map<String, String> symbols = getSymbols(project);
		Iterator<Map.Entry<String, String>> iter = symbols.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> def = iter.next();
			listDefines.add(new CMacroEntry(def.getValue(), "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
		}
		return listDefines;
	}
	
	/**
	 * Takes the target name from the board option, or from the MCU option when the board option is
	 * missing or empty. It then collects CDefines from that target and its ancestors. Because keys
	 * are define names, a later entry from a more specific target replaces an earlier one with the
	 * same name. Returns an empty map when the chosen name is empty or a BuildException occurs.
	 */
	private Map<String, String> getSymbols(IProject project) {
		Map<String, String> symbolsMap = new HashMap<>();
		
		String targetName = "";
		IOption boardOption = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");
		try {
			if(boardOption == null || boardOption.getStringValue().isEmpty()) {
				targetName = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString();						
			} else {
				targetName = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString();						
			}
			
			if(!targetName.isEmpty()) {
				
				ArrayList<CDefine> listSymbols = getListSymbols(MCUIdeResources.getInstance().getTarget(targetName));
				for (CDefine cdef : listSymbols) {
					symbolsMap.put(cdef.getcDefine(), cdef.getDefineValue());						
				}
				return symbolsMap;
			}
		} catch (BuildException e1) {
			e1.printStackTrace();
		} 
		
		return symbolsMap;
	}
	
	/**
	 * Recurses to the root first, so the list runs from the most general ancestor down to the
	 * given target. For a chain where A is the parent of B and B of C, calling with C yields A's
	 * defines, then B's, then C's.
	 */
	private ArrayList<CDefine> getListSymbols(ITargetPart target) {
		ArrayList<CDefine> listSymbols = new ArrayList<>();
		
		if(target.getParent() != null) {
			listSymbols.addAll(getListSymbols(target.getParent()));				
		}
		listSymbols.addAll(target.getListCDefines());
		
		return listSymbols;
	}
	
	/**
	 * Adds include paths for every header folder now present in the library project and skips any
	 * value that matches an existing entry. Repeated runs after more components are added
	 * therefore list each folder once. Returns without change when the project has no managed
	 * build info.
	 */
	private void addLibOptionsToLibProject(IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Configure library option");
		
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(libProject);
		if (buildInfo == null) {
			return;
		}
		
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(libProject);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			
			for(int idx = 0; idx < languageSettings.length; ++idx) {
				ICLanguageSetting lang = languageSettings[idx];
				
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				
				ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
				for (String incl : getLibraryIncludes()) {
					includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + incl, 4));
				}
				
				// Check if duplicating paths
				for (ICIncludePathEntry entry : includeEntries) {
					// The comparison uses only the value string, so the same path with different
					// flags still counts as a duplicate.
					boolean duplicated = false;
					for(ICLanguageSettingEntry path_entry : projectIncludePaths) {
						if(path_entry.getValue().equals(entry.getValue())) {
							duplicated = true;
							break;
						}
					}
					if(!duplicated) {
						projectIncludePaths.add(entry);							
					}
				}
				
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}
		}
		CoreModel.getDefault().setProjectDescription(libProject, cdesc, true, null);
		
	}

	/**
	 * Links the parent to the library project. It adds a project reference, maps each parent
	 * configuration to the library configuration of the same name, and adds include paths for
	 * library headers as workspace paths plus header folders inside the parent. Does nothing when
	 * the library project does not exist, and a CoreException stops the remaining steps.
	 */
	private void addOptionToParentProject(IProgressMonitor monitor) {		
		
		if(libProject.exists()) {
			try {
				IProjectDescription desc = parentProject.getDescription();
				// Builds a new array one longer than the current references, with the library
				// last.
				IProject[] newRefList = insertIntoArray(desc.getReferencedProjects(), libProject);
				
				desc.setReferencedProjects(newRefList);			
				parentProject.setDescription(desc, monitor);
				
				ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
				for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
					Map<String, String> map = conf.getReferenceInfo();
					
					ICProjectDescription libProjDesc = CoreModel.getDefault().getProjectDescription(libProject);
					// Each parent configuration name must also exist in the library project; the
					// map links the library project name to that configuration's id.
					map.put(libProject.getName(), libProjDesc.getConfigurationByName(conf.getName()).getId());
					
					/**
					 *  Update includes
					 * 
					 */
					ICFolderDescription folderDescription = conf.getRootFolderDescription();
					ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
					
					ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
					for (String incl : getLibraryIncludes()) {
						// Workspace-relative form "/" + project name + folder, for example
						// "/boarda_hal_lib/Inc" for the folder "/Inc".
						includeEntries.add(new CIncludePathEntry(PATH_SEPARATOR + libProject.getName() + incl, ICSettingEntry.VALUE_WORKSPACE_PATH));
					}
					for (String incl : getLibraryWithinProjectIncludes()) {
						includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + incl, 4));
					}
					
					for(int idx = 0; idx < languageSettings.length; ++idx) {
						ICLanguageSetting lang = languageSettings[idx];
						
						List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
						// Update library includes
						for (ICIncludePathEntry entry : includeEntries) {
							boolean duplicated = false;
							for(ICLanguageSettingEntry path_entry : projectIncludePaths) {
								if(path_entry.getValue().equals(entry.getValue())) {
									duplicated = true;
									break;
								}
							}
							if(!duplicated) {
								projectIncludePaths.add(entry);							
							}
						}						
						lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
					}
					// The edited reference map takes effect only once it is set back on the
					// configuration and the description is saved.
					conf.setReferenceInfo(map);
				}
				CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
				
			} catch (CoreException e) {
				e.printStackTrace();
			}			
		}		
	}
	/**
	 * Adds ${ProjDirPath}-relative include paths for every header folder under the parent project
	 * and skips values already present. Used when the library lives inside the parent, so no
	 * reference is made.
	 */
	private void addOptionToFullProject(IProgressMonitor monitor) {
		
		if(parentProject.exists()) {
			try {
				ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
				for (ICConfigurationDescription conf : cdesc.getConfigurations()) {					
					/**
					 *  Update includes
					 * 
					 */
					ICFolderDescription folderDescription = conf.getRootFolderDescription();
					ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
					
					ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
					for (String incl : getLibraryWithinProjectIncludes()) {
						includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + incl, 4));
					}
					for(int idx = 0; idx < languageSettings.length; ++idx) {
						ICLanguageSetting lang = languageSettings[idx];
						
						List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
						// Update library includes
						for (ICIncludePathEntry entry : includeEntries) {
							boolean duplicated = false;
							for(ICLanguageSettingEntry path_entry : projectIncludePaths) {
								if(path_entry.getValue().equals(entry.getValue())) {
									duplicated = true;
									break;
								}
							}
							if(!duplicated) {
								projectIncludePaths.add(entry);							
							}
						}						
						lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
					}
				}
				CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}			
		}		
	}
	
	/**
	 * Each populate method passes the firmware location and, when additional content is installed,
	 * its "builtin" folder as the one extra location; otherwise it passes null. The methods differ
	 * in the script call they make. The first two fill libProject and the rest fill parentProject.
	 */
	private void populateAutoLib(IProgressMonitor monitor) {
		
		if(MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = new String[] {new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			firmwareScript.populateAutoLibrary(getFirmwareFile(board, libType, monitor).getAbsolutePath(), additionnalLoc, libProject);			
		} else {
			firmwareScript.populateAutoLibrary(getFirmwareFile(board, libType, monitor).getAbsolutePath(), null, libProject);			
		}
	}
	
	/**
	 * Adds only the selected components to the library project. Runs for both new and reused
	 * library projects.
	 */
	private void populateAddLib(IProgressMonitor monitor) {
		if(MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = new String[] {new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			firmwareScript.populateAddLibrary(getFirmwareFile(board, libType, monitor).getAbsolutePath(), additionnalLoc, listComponents, libProject);			
		} else {
			firmwareScript.populateAddLibrary(getFirmwareFile(board, libType, monitor).getAbsolutePath(), null, listComponents, libProject);			
		}
	}
	
	/**
	 * Puts the library and the selected components directly into the parent project.
	 */
	private void populateLibIntoProject(IProgressMonitor monitor) {
		if(MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = new String[] {new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			firmwareScript.populateLibrary(getFirmwareFile(board, libType, monitor).getAbsolutePath(), additionnalLoc, listComponents, parentProject);			
		} else {
			firmwareScript.populateLibrary(getFirmwareFile(board, libType, monitor).getAbsolutePath(), null, listComponents, parentProject);			
		}
	}
	
	private void populateProject(IProgressMonitor monitor) {
		if(MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = new String[] {new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			firmwareScript.populateProject(getFirmwareFile(board, libType, monitor).getAbsolutePath(), additionnalLoc, listComponents, parentProject);			
		} else {
			firmwareScript.populateProject(getFirmwareFile(board, libType, monitor).getAbsolutePath(), null, listComponents, parentProject);			
		}
	}
	
	/**
	 * Bare population passes no component list to the script.
	 */
	private void populateBareProject(IProgressMonitor monitor) {
		if(MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = new String[] {new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			firmwareScript.populateBareProject(getFirmwareFile(board, libType, monitor).getAbsolutePath(), additionnalLoc, parentProject);			
		} else {
			firmwareScript.populateBareProject(getFirmwareFile(board, libType, monitor).getAbsolutePath(), null, parentProject);			
		}
	}
	
	/**
	 * Relative header folders under the library project's location on disk, for example "/Inc".
	 */
	private ArrayList<String> getLibraryIncludes() {	
		return getListIncludeRelativePath(new File(libProject.getLocation().toString()));
	}
	
	private ArrayList<String> getLibraryWithinProjectIncludes() {	
		return getListIncludeRelativePath(new File(parentProject.getLocation().toString()));
	}
	
	/**
	 * Adds the script's automatic symbols and the symbols for the selected components as built-in,
	 * read-only macros. This is done on every language of every configuration, skipping names
	 * already defined there. A save failure is printed, not thrown.
	 */
	public void setExtraSymbols(IProject project) {
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		
		for (ICConfigurationDescription confDes : des.getConfigurations()) {
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			
			// Update project symbols
			for(int idx = 0; idx < languageSettings.length; ++idx) {
				ICLanguageSetting lang = languageSettings[idx];
				
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				ArrayList<String> listSymbols = new ArrayList<String>();
				listSymbols.addAll(firmwareScript.getListAutoSymbols());
				listSymbols.addAll(firmwareScript.getListCompSymbols(listComponents));
				
				for (ICLanguageSettingEntry entry : listMacro) {
					// List.remove drops the first matching name, so a symbol already defined in
					// the project is not added again.
					listSymbols.remove(entry.getName());
				}
				for (String libMacro : listSymbols) {
					listMacro.add(new CMacroEntry(libMacro, "" , ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				}
								
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);						
				lang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}
		}
		try {
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * True only after a launch has set libProject and that project is present in the workspace.
	 */
	public boolean exists() {
		if(libProject != null && libProject.exists()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the path of the static library template zip under the plug-in's templates directory.
	 * Returns null when the resource location cannot be resolved.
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
	
	/**
	 * Picks the additional firmware only for an untested board while additional content is
	 * installed; otherwise it uses the local firmware. Returns null for a null target. Both
	 * lookups are made with the board field, and the target only decides which lookup runs.
	 */
	private File getFirmwareFile(ITargetObject target, String libType, IProgressMonitor monitor) {		
		if(target != null) {	
			// check if it uses an additional firmware
			if(target instanceof Board && !((Board)target).isTested() && MCUIdePlugin.hasAdditional()) {
				return STM32LibUtils.getAdditionalFirmware(board, libType, monitor);
			} else {
				return STM32LibUtils.getLocalFirmware(board, libType, monitor);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a new array with the element last, leaving the input unchanged. References [A, B]
	 * and library L give [A, B, L].
	 */
	private static IProject[] insertIntoArray(IProject[] tab, IProject element) {
		int length = tab.length;
		IProject[] dest = new IProject[length + 1];
		System.arraycopy(tab, 0, dest, 0, length);
		dest[length] = element;
		return dest;
	}
	
	/**
	 * Walks the tree depth first and records each directory that directly holds at least one .h
	 * file, once per directory. A folder whose headers sit only in subfolders is not listed
	 * itself. For root/Inc/a.h and root/Src/Sub/b.h it returns root/Inc and root/Src/Sub.
	 */
	private static ArrayList<File> getListIncludeFile(File libFile) {
		
		ArrayList<File> listIncludes = new ArrayList<File>();
		
		for(File f : libFile.listFiles()) {
			if(f.isFile() && f.getName().endsWith(EXT_HEADER_FILE)) {
				if(!listIncludes.contains(libFile)) {
					listIncludes.add(libFile);
				}
			}
			if(f.isDirectory()) {
				listIncludes.addAll(getListIncludeFile(f));
			}
		}
		
		return listIncludes;
	}
	
	/**
	 * Returns only the immediate subfolders of libFile that contain a .c or .cpp file at any depth
	 * below them.
	 */
	private static ArrayList<File> getListSourceFolder(File libFile) {
		
		ArrayList<File> listSourceFolders = new ArrayList<File>();
		
		for(File f : libFile.listFiles()) {
			if(f.isDirectory() && isSourceFolder(f)) {			
				listSourceFolders.add(f);
			}
		}
		
		return listSourceFolders;
	}
	
	/**
	 * Stops at the first child that is, or contains, a source file.
	 */
	private static boolean isSourceFolder(File folder) {
		if (folder.isDirectory()) {
			boolean containsSrc = false;
			
			for (File f : folder.listFiles()) {
				containsSrc |= containsSourceFile(f);
				if(containsSrc) {
					break;
				}
			}
			
			return containsSrc;
		}
		return false;
	}
	
	/**
	 * Matching is by a case-sensitive name ending, so "main.c" and "x.cpp" count while "x.cc" and
	 * "x.C" do not.
	 */
	private static boolean containsSourceFile(File file) {
		if(file.isFile() && (file.getName().endsWith(EXT_SOURCE_C_FILE) || file.getName().endsWith(EXT_SOURCE_CPP_FILE))) {
			return true;
		} else if(file.isDirectory()) {
			boolean containsSrc = false;						
			for (File f : file.listFiles()) {
				containsSrc |= containsSourceFile(f);
				if(containsSrc) {
					break;
				}
			}
			
			return containsSrc;				
		}
		return false;
	}
	
	/**
	 * Removes the root's absolute path from each folder path and turns backslashes into slashes.
	 * Under root C:\p, the folder C:\p\Inc becomes "/Inc", and the root itself becomes "".
	 */
	private static ArrayList<String> getListIncludeRelativePath(File rootFile) {
		ArrayList<String> listIncludesPath = new ArrayList<String>();
		for (File f : getListIncludeFile(rootFile)) {
			listIncludesPath.add(f.getAbsolutePath().replace(rootFile.getAbsolutePath(), "").replace("\\", PATH_SEPARATOR));
		}
		return listIncludesPath;
	}
	
	/**
	 * Maps each top-level source folder on disk to a project folder handle by name. Handles are
	 * only made, not checked for existence in the workspace.
	 */
	public static ArrayList<IFolder> getListSourceFolder(IProject proj) {
		ArrayList<IFolder> listSrcFolder = new ArrayList<>();
		
		ArrayList<File> listFiles = getListSourceFolder(new File(proj.getLocation().toOSString()));
		for(File f : listFiles) {
			listSrcFolder.add(proj.getFolder(f.getName()));
		}
		
		return listSrcFolder;
	}
	
	/**
	 * Searches from the given target up through its parents and returns the first script found. At
	 * each level the latest firmware version for that target is looked up. For an untested board,
	 * the additional firmware_scripts directory is tried first and then the built-in scripts, both
	 * named by the formatted target name + "_" + libType. Returns null once the chain ends without
	 * a match.
	 */
	private static FirmwareScript getFirmwareScript(ITargetPart target, String libType) {
		if(target != null) {
			
			Firmware firmware = STM32LibUtils.getFirmware(target, libType);
			String version = null;
			if(firmware != null) {
				version = firmware.getLatestVersion();
			}
			FirmwareScript fs = null;
			
			if(target instanceof Board && !((Board)target).isTested()){
				fs = MCUFirmwarePlugin.getFirmwareScriptFrom(
						new File(MCUIdePlugin.getAdditionalFile().getAbsolutePath(), FIRMWARE_SCRIPTS_DIRECTORY),
						MCUIdeResources.formattedStr(target.getName()) + SCRIPT_NAME_SEPARATOR + libType, version);
			}
			if(fs == null) {
				fs = MCUFirmwarePlugin.getFirmwareScript(MCUIdeResources.formattedStr(target.getName()) + SCRIPT_NAME_SEPARATOR + libType, version);	
			}
			if(fs != null) {
				return fs;
			}

			return getFirmwareScript(target.getParent(), libType);
		}
		return null;
	}
	
	/**
	 * Runs the full parent-chain lookup, so a target with no script of its own still passes when
	 * an ancestor has one.
	 */
	public static boolean firmwareScriptExists(ITargetPart target, String libType) {
		if(getFirmwareScript(target, libType) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * The script returns the resources to exclude, keyed by project. Each listed resource is
	 * excluded from the build in every configuration of its own project. Both projects must be
	 * keys in the map.
	 */
	public void setExcluded(IProject proj, IProject libProj) throws CoreException { 
		Map<IProject, ArrayList<IResource>> mapExclude = firmwareScript.getExcluded(proj, libProj, listComponents);
		
		for (IResource resource : mapExclude.get(proj)) {
			excludeBuild(resource, proj);	
		}
		for (IResource resource : mapExclude.get(libProj)) {
			excludeBuild(resource, libProj);	
		}
	}
	
	/**
	 * Gets a writable description, marks the resource path as excluded in each configuration's
	 * source entries (folders flagged as folders), then saves. The description is saved once per
	 * resource.
	 */
	private void excludeBuild(IResource resource, IProject project) throws CoreException {
		ICProjectDescription projectDesc = CoreModel.getDefault().getProjectDescription(project, true);
		for (ICConfigurationDescription config : projectDesc.getConfigurations()) {
			ICSourceEntry[] newEntries = CDataUtil.setExcluded(resource.getFullPath(), (resource instanceof IFolder), true, config.getSourceEntries());
			config.setSourceEntries(newEntries);
		}
		
		CoreModel.getDefault().setProjectDescription(project, projectDesc);
	}

	/**
	 * True when the loaded script's file name, without its extension, contains the formatted board
	 * name + "_" + libType. That is the name getFirmwareScript tries first at board level.
	 */
	public boolean isNativeFirmware() {
		return MCUIdeResources.stripExtension(firmwareScript.getFile().getName()).contains(MCUIdeResources.formattedStr(board.getName()) + SCRIPT_NAME_SEPARATOR + libType);
	}
}
