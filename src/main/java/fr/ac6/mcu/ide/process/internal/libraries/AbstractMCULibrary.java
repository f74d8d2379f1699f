/*
 * Provides shared state and behaviour for a library attached to an MCU project. Construction reads
 * the board and MCU option values from the parent project's default build configuration and
 * resolves them, plus the MCU's family, through MCUIdeResources. init then finds the StdPeriph
 * firmware for the board, or for the MCU when no board resolves, downloads and extracts it, and
 * hands off to the subclass's initAsStaticLib or initWithinProject. addInclude writes include
 * paths into the project set through setProject or by a subclass.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.FileUtils;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

@Deprecated
public abstract class AbstractMCULibrary implements IMCULibrary {
	/**
	 * Name suffixes available to subclasses.
	 */
	protected static String DRIVER_SUFFIX ="_Driver";
	protected static String LIBRARY_SUFFIX ="_Library";
	/**
	 * The prefix is stored as given for subclasses to use.
	 */
	protected String prefix;
	protected Family family;
	protected Mcu mcu;
	protected Board board;
	/**
	 * project is the library's own project, null until setProject or a subclass assigns it;
	 * parentProject is the project whose build settings drive the board and MCU lookups.
	 */
	protected IProject project;
	protected IProject parentProject;
	/**
	 * firmwareFile and firmware are filled during init through getLocalFirmware.
	 */
	protected File firmwareFile;
	protected Firmware firmware;
	/**
	 * Selects which init path runs; it is false unless the three-argument constructor sets it.
	 */
	protected boolean asStaticLib;

	
	/**
	 * Reads option values by superclass id from the toolchain of the parent's default
	 * configuration. The MCU option value is resolved twice: once as an Mcu, and once as a target
	 * whose parent id gives the family.
	 */
	public AbstractMCULibrary(IProject parent, String prefix) {
		this.parentProject = parent;
		this.prefix = prefix;
		this.board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.
				getBuildInfo(parent).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		this.mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.
				getBuildInfo(parent).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		this.family = MCUIdeResources.getInstance().getFamilyFromId(MCUIdeResources.getInstance().getTarget(ManagedBuildManager.
				getBuildInfo(parent).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()).getParentId());
		this.asStaticLib = false;

	}
	
	/**
	 * Performs the same lookups as the two-argument constructor, but takes asStaticLib from the
	 * caller.
	 */
	public AbstractMCULibrary(IProject parent, String prefix, boolean asStaticLib) {
		this.parentProject = parent;
		this.prefix = prefix;
		this.board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.
				getBuildInfo(parent).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		this.mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.
				getBuildInfo(parent).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		this.family = MCUIdeResources.getInstance().getFamilyFromId(MCUIdeResources.getInstance().getTarget(ManagedBuildManager.
				getBuildInfo(parent).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()).getParentId());
		this.asStaticLib = asStaticLib;

	}

	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#getProject()
	 */
	@Override
	public IProject getProject() {
		return project;
	}
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#setProject(org.eclipse.core.resources.IProject)
	 */
	@Override
	public void setProject(IProject newProject) {
		this.project = newProject;
	}
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#init(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void init(IProgressMonitor monitor) {
		// The field is set here even when the result is null; neither init path runs unless the
		// firmware file exists on disk.
		firmwareFile = getLocalFirmware(monitor);
		if ((firmwareFile != null) && (firmwareFile.exists())) {
			if (this.isStaticLib()) {
				initAsStaticLib(monitor);
			}
			else {
				initWithinProject(monitor);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#getProjectName()
	 */
	@Override
	public abstract String getProjectName();
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#initAsStaticLib(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public abstract void initAsStaticLib(IProgressMonitor monitor);
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#initWithinProject(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public abstract void initWithinProject(IProgressMonitor monitor);
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#getIncludes()
	 */
	@Override
	public abstract ArrayList<String> getIncludes();
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#addInclude(java.util.ArrayList, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void addInclude(ArrayList<String> includeList, IProgressMonitor monitor) {
		// Appends every given path to the include-path entries of each language setting in each
		// configuration of project, then saves the description once. Existing entries are kept and
		// duplicates are not filtered, so calling this twice with the same list adds each path
		// twice. A save failure is only printed.
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription conf: cdesc.getConfigurations()) {
			ICFolderDescription folderDescription= conf.getRootFolderDescription();
			ICLanguageSetting languageSettings[]=folderDescription.getLanguageSettings();
			// The entries are built once per configuration and shared across all of that
			// configuration's language settings.
			ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
			for (String incl: includeList) {
				// Each path is a workspace path, e.g. "/STM32F4_CMSIS/core".
				includeEntries.add(new CIncludePathEntry(incl,ICSettingEntry.VALUE_WORKSPACE_PATH));
			}
			for (int idx=0 ; idx < languageSettings.length;idx++) {
				ICLanguageSetting lang=languageSettings[idx];
				
				List <ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				for (ICIncludePathEntry entry: includeEntries) {
					projectIncludePaths.add(entry);
				}
		        // The extended list replaces the language's include-path entries.
		        lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}			
		}
		try {
			CoreModel.getDefault().setProjectDescription(project,cdesc, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first StdPeriph entry in the target's firmware list; failing that, it recurses
	 * to the parent target, so a board without one falls back to its parent's. It returns null
	 * once the top of the chain is passed.
	 */
	private Firmware getStdFirmware(ITargetPart target) {
		if (target != null) {
			for (Firmware firmware: target.getListFirmwares()) {
				if (firmware.getType().equals(TargetLibrariesManager.STD_PERIPH)){
					return firmware;
				}
			}
			return getStdFirmware(target.getParent());
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#getLocalFirmware(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public File getLocalFirmware(IProgressMonitor monitor) {
		// This local variable shadows the field; init assigns the returned value to the field.
		File firmwareFile = null; 
		ITargetPart target = null;
		// A resolved board takes precedence over the MCU as the starting point of the search.
		if (this.board !=null) {
			target = this.board;
		}
		else {
			target = this.mcu;
		}
		// The firmware found is kept in the field even when the download fails later.
		this.firmware = getStdFirmware(target);
		if (this.firmware !=null) {
			try {
				// The archive is downloaded into the roaming firmware location and extracted
				// there, and the extracted library folder is returned.
				String path = FileUtils
						.download(this.firmware.getUrl(), MCUIdePlugin.getRoamingFirmwareLocation(), monitor);
				firmwareFile = STM32LibUtils.extractLibraryFromZip(path, MCUIdePlugin.getRoamingFirmwareLocation(), monitor);
			} catch (IOException e) {
				// A download or extraction failure shows a dialog naming the URL and returns null,
				// which makes init do nothing further.
				MCUIdePlugin.errorDialog(MCUIdePlugin.getActiveWorkbenchShell(),
						"Cannot download board firmware",
						"Downloading firmware failure: proxy configuration or firmware link down\n" + this.firmware.getUrl(),
						e);
				e.printStackTrace();
			}
		}
		return firmwareFile;

	}
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#isStaticLib()
	 */
	@Override
	public boolean isStaticLib() {
		return asStaticLib;
	} 
	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.process.internal.libraries.IMCULibrary#exists()
	 */
	@Override
	public boolean exists() {

		// True only when a project is assigned and that project exists in the workspace.
		if ((this.project != null) && (this.project.exists())) {
			return true;
		}
		return false;
	}

	/**
	 * The suffix check is case-sensitive: main.c and stm32.h pass, while startup.s and MAIN.C do
	 * not.
	 */
	protected boolean isCFile(File file) {
		if ((!file.getName().endsWith(".h"))
				&& (!file.getName().endsWith(".c"))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns a new array one element longer with the element appended; for example, [A, B] plus C
	 * gives [A, B, C]. The input array is left unchanged.
	 */
	protected static IProject[] insertIntoArray(IProject tab[],IProject element) {
		int length = tab.length;
		IProject[] dest = new IProject[length + 1];
		System.arraycopy(tab, 0, dest, 0, length);
		dest[length] = element;
		return dest;
	}
}
