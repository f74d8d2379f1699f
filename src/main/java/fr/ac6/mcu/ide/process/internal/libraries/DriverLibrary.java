/*
 * Treats a firmware folder as a driver library named after that folder and copies it into the
 * parent project. init acts only when firmwareFile is set and exists; the static-library route is
 * empty, so only initWithinProject does work. That method copies the folder's contents into the
 * parent project's location. It then adds the copied folder and each relative include path
 * reported by FirmwareScanner to every language setting of every configuration.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.ide.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class DriverLibrary extends AbstractMCULibrary {

	public DriverLibrary(IProject parentProject, String prefix) {
		super (parentProject, prefix);
	}
	
	public DriverLibrary(IProject parentProject, String prefix, boolean asStatic) {
		super (parentProject, prefix, asStatic);
	}
	
	public void setFirmwareFile(File file) {
		firmwareFile = file;
	}
	
	/**
	 * Dereferences firmwareFile, so setFirmwareFile or the inherited setup must provide it before
	 * any name or include lookup.
	 */
	@Override
	public String getProjectName() {
		return firmwareFile.getName();
	}

	@Override
	public void initAsStaticLib(IProgressMonitor monitor) {
	}

	@Override
	public void init(IProgressMonitor monitor) {
		if (firmwareFile!=null && firmwareFile.exists()) {
			if (isStaticLib())
				initAsStaticLib(monitor);
			else
				initWithinProject(monitor);
		}
	}
	
	
	@Override
	public void initWithinProject(IProgressMonitor monitor) {
		copySourcesInProject(parentProject, monitor);
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();

			// The copied folder itself is registered as well as its scanned include subpaths.
			CIncludePathEntry entry = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName(), ICSettingEntry.VALUE_WORKSPACE_PATH);

			List<ICLanguageSettingEntry> listEntries = new ArrayList<>();
			
			for (String includePath : getIncludes()) {
				// Concatenated with no separator added. For example, parent "P", firmware folder
				// "Drv" and include path "/inc" give "/P/Drv/inc".
				listEntries.add(new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName()+includePath, ICSettingEntry.VALUE_WORKSPACE_PATH));
			}


			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];

				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);

				projectIncludePaths.add(entry);
				projectIncludePaths.addAll(listEntries);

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
		if (firmwareFile!=null) {
			try {
				// Copies through the file system at the project's location rather than through
				// workspace resources. An IOException is only printed, and include setup still
				// follows.
				FileUtils.copyContentFolderInto(firmwareFile, new File(project.getLocation().toOSString(), firmwareFile.getName()), monitor);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public ArrayList<String> getIncludes() {
		// Computed fresh from firmwareFile on each call rather than stored.
		return FirmwareScanner.getListIncludeRelativePath(firmwareFile);
	}

}
