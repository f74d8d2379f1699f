// Stands in for Eclipse CDT: a page that a plug-in adds to the new C project wizard. The page itself
// gives the dialog page part (controls, title...) and whether it is complete.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class MBSCustomPage implements IWizardPage {
	protected String pageID;
	protected IWizard wizard;
	private IWizardPage previousPage;

	protected abstract boolean isCustomPageComplete();

	public boolean isPageComplete() {
		return isCustomPageComplete();
	}

	public boolean canFlipToNextPage() {
		return isPageComplete() && getNextPage() != null;
	}

	public IWizard getWizard() {
		return wizard;
	}

	public void setWizard(IWizard wizard) {
		this.wizard = wizard;
	}

	public IWizardPage getNextPage() {
		return wizard == null ? null : wizard.getNextPage(this);
	}

	public IWizardPage getPreviousPage() {
		return previousPage != null || wizard == null ? previousPage : wizard.getPreviousPage(this);
	}

	public void setPreviousPage(IWizardPage page) {
		previousPage = page;
	}
}
