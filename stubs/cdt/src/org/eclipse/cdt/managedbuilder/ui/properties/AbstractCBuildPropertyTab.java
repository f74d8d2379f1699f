// Stands in for Eclipse CDT: a tab of the "C/C++ Build" project property page; it edits the
// configuration the page shows and copies its changes on apply (performApply).
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractCBuildPropertyTab {
	protected BuildPropertyPage page;
	protected Composite usercomp;

	public void createControls(Composite parent) {
		usercomp = new Composite(parent, SWT.NONE);
		usercomp.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public boolean canBeVisible() {
		return true;
	}

	/** The managed build configuration the page shows. */
	public IConfiguration getCfg() {
		return getCfg(page.getResDesc().getConfiguration());
	}

	public IConfiguration getCfg(ICConfigurationDescription cfgd) {
		return ManagedBuildManager.getConfigurationForDescription(cfgd);
	}

	protected Group setupGroup(Composite comp, String name, int cols, int mode) {
		Group g = new Group(comp, SWT.NONE);
		g.setText(name);
		g.setLayoutData(new GridData(mode));
		g.setLayout(new GridLayout(cols, false));
		return g;
	}

	protected Label setupLabel(Composite comp, String name, int span, int mode) {
		Label l = new Label(comp, SWT.NONE);
		l.setText(name);
		GridData gd = new GridData(mode);
		gd.horizontalSpan = span;
		l.setLayoutData(gd);
		return l;
	}

	/** Copies what the tab changed in src (the page's working copy) to dst (what is saved). */
	protected abstract void performApply(ICResourceDescription src, ICResourceDescription dst);

	protected abstract void performDefaults();

	protected abstract void updateButtons();

	/** Shows the settings of cfgd, the page's newly shown configuration. */
	protected abstract void updateData(ICResourceDescription cfgd);
}
