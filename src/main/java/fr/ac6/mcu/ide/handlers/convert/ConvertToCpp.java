package fr.ac6.mcu.ide.handlers.convert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This class converts a standalone C project into a standalone C++ project.
 */
public class ConvertToCpp extends AbstractHandler {

	   // CDT C++ Project nature ID
    private static String CPP_NATURE_ID            = "org.eclipse.cdt.core.ccnature"; //$NON-NLS-1$

    // Language ID for C
    private static String C_LANG_ID                = "org.eclipse.cdt.core.gcc"; //$NON-NLS-1$

    // Language ID for C++
    private static String CPP_LANG_ID              = "org.eclipse.cdt.core.g++"; //$NON-NLS-1$

// TOOL_C_LINKER_FR          
    private static String TOOL_C_LINKER_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker"; //$NON-NLS-1$
    private static String TOOL_C_LINKER_OPTION_PATHS_ID = "gnu.c.link.option.paths"; //$NON-NLS-1$
    private static String TOOL_C_LINKER_OPTION_LIBS_ID = "gnu.c.link.option.libs"; //$NON-NLS-1$

 // TOOL_CPP_LINKER_FR 
    private static String TOOL_CPP_LINKER_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker"; //$NON-NLS-1$
    private static String TOOL_CPP_LINKER_OPTION_PATHS_ID = "gnu.cpp.link.option.paths"; //$NON-NLS-1$
    private static String TOOL_CPP_LINKER_OPTION_LIBS_ID = "gnu.cpp.link.option.libs"; //$NON-NLS-1$

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Get the selected project
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            // The cast assumes the current selection is structured. The empty-selection case is
            // handled below, because the instanceof check is false for null.
            IStructuredSelection selection = (IStructuredSelection) window.getSelectionService().getSelection();
            Object firstElement = selection.getFirstElement();
            if (firstElement instanceof IAdaptable) {
                IProject project = ((IAdaptable) firstElement).getAdapter(IProject.class);

                /*
                 * First, we need to change the project nature.
                 */
                try {
                    // Get the project description (containing the project natures)
                    IProjectDescription description = project.getDescription();
                    // Get the list of nature IDs of the project
                    String[] natures = description.getNatureIds();
                    // Create a new list of project nature IDs : old ones + C++
                    String[] newNatures = new String[natures.length + 1];
                    System.arraycopy(natures, 0, newNatures, 0, natures.length);
                    // The C++ nature is appended after the existing ones, so the original natures
                    // keep their order. Running the command twice appends the same ID again, and
                    // the validation below decides whether that list is accepted.
                    newNatures[natures.length] = CPP_NATURE_ID;
                    // Validate the modified list on natures
                    IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);
                    // If the validation is ok
                    if (status.getCode() == IStatus.OK) {
                    	// Set new nature list
                        description.setNatureIds(newNatures);
                        // and set the project description.
                        project.setDescription(description, null);
                    }
                } catch (CoreException e) {
                    // A failure here is shown and ends the conversion: the settings are not copied.
                    e.printStackTrace();
                    ErrorDialog.openError(window.getShell(), "Convert to C++", "The C++ nature could not be added", e.getStatus());
                    return null;
                }

                /*
                 * Second, we refresh the project.
                 */
                try {
                    // Refresh the project
                    project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
                } catch (CoreException e) {
                    // The refresh comes after the nature change so the workspace sees the updated
                    // project before the C/C++ description is read.
                    e.printStackTrace();
                }

                /*
                 * Third, for all configurations of the project, we copy the C language settings
                 * to the C++ language settings.
                 */
                try {
                    // A null result means the project is not a managed build project, and the
                    // whole third step is skipped.
                    IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
                    // Only managed build projects are converted
                    if ((null != info)) {
                        // This set is filled nowhere below.
                        Set<String> newCfgs = new HashSet<String>();

                        // All changes in the loop are made on this one description object, and
                        // nothing takes effect until it is set back on the project after the loop.
                        ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);

                        // For each configuration
                        for (ICConfigurationDescription conf : cdesc.getConfigurations()) {

                            // Get the C language settings
                            ICLanguageSetting clang = getLanguageSetting(conf, C_LANG_ID);
                            List<ICLanguageSettingEntry> projectIncludePaths = clang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                            List<ICLanguageSettingEntry> listMacro = clang.getSettingEntriesList(ICSettingEntry.MACRO);

                            // Get the C++ language settings
                            ICLanguageSetting cpplang = getLanguageSetting(conf, CPP_LANG_ID);
                            // A configuration whose root folder has no C++ language setting is
                            // left unchanged. This can happen, for example, if the nature change
                            // above was rejected.
                            if (null != cpplang) {
                                // Put the C settings into the C++ settings
                                if (projectIncludePaths != null) {
                                	// This replaces the C++ include paths with the C ones rather
                                	// than merging them, so paths that only the C++ setting had
                                	// are lost.
                                	cpplang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
                                }
                                if (listMacro != null) {
                                	cpplang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
                                }
                            
                                // This kind is always set to an empty list, whatever the C setting
                                // holds, so any earlier C++ entries of this kind are dropped on
                                // every run.
                                cpplang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());

                            }

                        } // End for each configuration
                        // Apply the modifications to the projet C/C++ description
                        CoreModel.getDefault().setProjectDescription(project, cdesc, true, null);
                    }

                } catch (CoreException e) {
                    e.printStackTrace();
                }

            }
        }
        // The handler returns null whether or not anything was converted; a failure to add the
        // nature is shown, the others are only printed.
        return null;

    }

    /**
     * Method to get the language setting
     * 
     * @param conf the configuration description
     * @param langSettingId to be returned
     * @return the language settings
     */
    private ICLanguageSetting getLanguageSetting(ICConfigurationDescription conf, String langSettingId) {
        // Only the root folder is searched, so settings on subfolders or single files are neither
        // read nor changed.
        ICFolderDescription folderDescription = conf.getRootFolderDescription();

        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        for (ICLanguageSetting langSetting : languageSettings) {
            // The null check comes first so that a setting with no language ID is skipped rather
            // than compared.
            if ((null != langSetting.getLanguageId()) && (langSetting.getLanguageId()).equals(langSettingId)) {
                return langSetting;
            }
        }
        // Returns null when no setting has the requested language ID, and callers must allow for
        // that.
        return null;
    }
}
