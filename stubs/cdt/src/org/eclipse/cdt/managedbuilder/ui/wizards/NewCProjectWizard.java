// Stands in for Eclipse CDT: the new C project wizard. Project name and location, then executable or
// static library, then the pages that plug-ins register through
// org.eclipse.cdt.managedbuilder.ui.newWizardPages (wizardPage: ID, pageClass, optional operationClass,
// an IRunnableWithProgress; optional projectType children with projectTypeID limit it to those project
// types). Finish creates the project and runs the shown pages' operations in page order.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class NewCProjectWizard extends Wizard implements INewWizard {
	private static final String PAGES_POINT = "org.eclipse.cdt.managedbuilder.ui.newWizardPages";
	public static final String MANAGED_BUILD_NATURE_ID = "org.eclipse.cdt.managedbuilder.core.managedBuildNature";

	private WizardNewProjectCreationPage mainPage;
	private ProjectTypePage typePage;
	private final Map<IWizardPage, IConfigurationElement> customPages = new HashMap<>();

	public NewCProjectWizard() {
		setWindowTitle("New C Project");
		setNeedsProgressMonitor(true);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		MBSCustomPageManager.init();
		mainPage = new WizardNewProjectCreationPage("main");
		mainPage.setTitle("C Project");
		mainPage.setDescription("Create a C project");
		addPage(mainPage);
		typePage = new ProjectTypePage();
		addPage(typePage);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(PAGES_POINT)) {
			try {
				IWizardPage page = (IWizardPage) element.createExecutableExtension("pageClass");
				addPage(page);
				customPages.put(page, element);
			} catch (CoreException e) {
				Platform.getLog(getClass()).log(e.getStatus());
			}
		}
	}

	/** Page controls are made when the pages show (the custom pages' wait for the earlier pages). */
	@Override
	public void createPageControls(Composite pageContainer) {
		mainPage.createControl(pageContainer);
		typePage.createControl(pageContainer);
	}

	private boolean isShown(IWizardPage page) {
		IConfigurationElement element = customPages.get(page);
		if (element == null || element.getChildren("projectType").length == 0)
			return true;
		// Only projectType children limit a page here; the extension's toolchain and nature
		// children, which CDT also matches, are ignored.
		for (IConfigurationElement type : element.getChildren("projectType"))
			if (typePage.getProjectTypeId().equals(type.getAttribute("projectTypeID")))
				return true;
		return false;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage next = super.getNextPage(page);
		while (next != null && !isShown(next))
			next = super.getNextPage(next);
		return next;
	}

	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		IWizardPage previous = super.getPreviousPage(page);
		while (previous != null && !isShown(previous))
			previous = super.getPreviousPage(previous);
		return previous;
	}

	@Override
	public boolean canFinish() {
		for (IWizardPage page : getPages())
			if (isShown(page) && !page.isPageComplete())
				return false;
		return true;
	}

	@Override
	public boolean performFinish() {
		String name = mainPage.getProjectName();
		URI location = mainPage.useDefaults() ? null : mainPage.getLocationURI();
		String projectTypeId = typePage.getProjectTypeId();
		try {
			getContainer().run(false, true, monitor -> {
				try {
					createProject(name, location, projectTypeId, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			for (IWizardPage page : getPages()) {
				IConfigurationElement element = customPages.get(page);
				if (element != null && isShown(page) && element.getAttribute("operationClass") != null)
					getContainer().run(false, true, (IRunnableWithProgress) element.createExecutableExtension("operationClass"));
			}
		} catch (InvocationTargetException | InterruptedException | CoreException e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			MessageDialog.openError(getShell(), "New C Project", "The project could not be created: " + cause);
			return false;
		}
		return true;
	}

	/**
	 * What Finish creates: the workspace project with CDT's C and managed build natures and a
	 * description with the configurations (Debug, Release) of that project type on the plug-in's
	 * toolchain. location null means the default location.
	 */
	public static IProject createProject(String name, URI location, String projectTypeId, IProgressMonitor monitor) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		IProjectDescription description = workspace.newProjectDescription(name);
		description.setLocationURI(location);
		CCorePlugin.getDefault().createCDTProject(description, project, monitor);
		description = project.getDescription();
		String[] natures = description.getNatureIds();
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = MANAGED_BUILD_NATURE_ID;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
		CoreModel.getDefault().setProjectDescription(project, ManagedBuildManager.createProjectDescription(project, projectTypeId));
		return project;
	}

	private static final class ProjectTypePage extends WizardPage {
		private String projectTypeId = ManagedBuildManager.EXE_PROJECT_TYPE_ID;

		ProjectTypePage() {
			super("projectType", "Project type", null);
			setDescription("Select the type of project");
		}

		String getProjectTypeId() {
			return projectTypeId;
		}

		public void createControl(Composite parent) {
			Composite comp = new Composite(parent, SWT.NONE);
			comp.setLayout(new GridLayout());
			// Two fixed project types on one toolchain, with no toolchain choice and no page to
			// deselect configurations, unlike CDT's wizard, which lists every registered project
			// type and toolchain.
			for (String id : new String[] { ManagedBuildManager.EXE_PROJECT_TYPE_ID, ManagedBuildManager.LIB_PROJECT_TYPE_ID }) {
				Button radio = new Button(comp, SWT.RADIO);
				radio.setText(ManagedBuildManager.getProjectType(id).getName());
				radio.setSelection(id.equals(projectTypeId));
				radio.addListener(SWT.Selection, e -> {
					if (radio.getSelection())
						projectTypeId = id;
				});
			}
			setControl(comp);
		}
	}
}
