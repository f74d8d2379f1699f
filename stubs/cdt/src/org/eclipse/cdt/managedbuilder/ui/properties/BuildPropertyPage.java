// Stands in for Eclipse CDT: the "C/C++ Build" project property page. It shows the tabs registered
// through org.eclipse.cdt.ui.cPropertyTab (class, name) on a working copy of the project's
// description, for the configuration chosen; on apply each tab copies its changes, in every
// configuration, to the description that is then saved with the build information.
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PropertyPage;

public class BuildPropertyPage extends PropertyPage {
	private static final String TABS_POINT = "org.eclipse.cdt.ui.cPropertyTab";

	private IProject project;
	private ICProjectDescription description;
	private ICConfigurationDescription current;
	private final List<AbstractCBuildPropertyTab> tabs = new ArrayList<>();

	public boolean isForProject() {
		return true;
	}

	public IProject getProject() {
		return project;
	}

	/** The root folder of the configuration shown. */
	public ICResourceDescription getResDesc() {
		return current.getRootFolderDescription();
	}

	@Override
	protected Control createContents(Composite parent) {
		project = getElement().getAdapter(IProject.class);
		description = CoreModel.getDefault().getProjectDescription(project, true);
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		if (description == null || description.getConfigurations().length == 0)
			return comp;
		// Only a single-configuration combo here; CDT's page also lets one choose several
		// configurations at once and manage them.
		new Label(comp, SWT.NONE).setText("Configuration:");
		Combo combo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (ICConfigurationDescription cfg : description.getConfigurations())
			combo.add(cfg.getName());
		combo.select(0);
		current = description.getConfigurations()[0];
		TabFolder folder = new TabFolder(comp, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		folder.setLayoutData(gd);
		// Every registered tab shows, in registry order, and the parent and weight attributes that
		// CDT uses to choose each tab's page and position are ignored.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(TABS_POINT)) {
			try {
				AbstractCBuildPropertyTab tab = (AbstractCBuildPropertyTab) element.createExecutableExtension("class");
				tab.page = this;
				if (!tab.canBeVisible())
					continue;
				TabItem item = new TabItem(folder, SWT.NONE);
				item.setText(element.getAttribute("name"));
				Composite tabComp = new Composite(folder, SWT.NONE);
				tabComp.setLayout(new GridLayout());
				item.setControl(tabComp);
				tab.createControls(tabComp);
				tab.updateData(getResDesc());
				tab.updateButtons();
				tabs.add(tab);
			} catch (CoreException e) {
				ErrorDialog.openError(getShell(), "C/C++ Build", "Cannot show a tab", e.getStatus());
			}
		}
		combo.addModifyListener(e -> {
			current = description.getConfigurationByName(combo.getText());
			for (AbstractCBuildPropertyTab tab : tabs)
				tab.updateData(getResDesc());
		});
		return comp;
	}

	@Override
	protected void performDefaults() {
		for (AbstractCBuildPropertyTab tab : tabs)
			tab.performDefaults();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		if (description == null)
			return true;
		ICProjectDescription saved = CoreModel.getDefault().getProjectDescription(project, true);
		for (ICConfigurationDescription src : description.getConfigurations()) {
			ICConfigurationDescription dst = saved.getConfigurationById(src.getId());
			for (AbstractCBuildPropertyTab tab : tabs)
				tab.performApply(src.getRootFolderDescription(), dst.getRootFolderDescription());
		}
		try {
			CoreModel.getDefault().setProjectDescription(project, saved);
		} catch (CoreException e) {
			ErrorDialog.openError(getShell(), "C/C++ Build", "Cannot save the settings", e.getStatus());
			return false;
		}
		ManagedBuildManager.saveBuildInfo(project, true);
		return true;
	}
}
