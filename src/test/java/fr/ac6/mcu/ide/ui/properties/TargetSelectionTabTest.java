/*
 * Checks the build-settings property page of two projects. A plain CDT executable project shows no
 * tabs there, while a project made for a board shows a single Target tab whose series, mcu and
 * board combos start from that board. Choosing a board of another series sets the mcu combo to
 * that board's mcu, and applying writes board and mcu into the toolchain options of the default
 * configuration. buildTabs sets up its shell action before opening the dialog, collects tab names
 * while the page shows and returns them once the dialog is gone.
 */
package fr.ac6.mcu.ide.ui.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.NewCProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.TestWorkbench;

class TargetSelectionTabTest {

	/**
	 * Prefix of the toolchain option superclass ids; "board" or "mcu" is appended to it.
	 */
	static final String OPTION = "fr.ac6.managedbuild.option.gnu.cross.";

	@BeforeAll
	static void ide() throws Exception {
		TestWorkbench.start();
	}

	/** Project > Properties, C/C++ Build: the names of its tabs; action runs on the page while it shows. */
	static List<String> buildTabs(IProject project, TestWorkbench.ShellAction action) throws Exception {
		// Filled inside the shell action and read after the dialog returns, so the list lives
		// outside the lambda.
		List<String> tabs = new ArrayList<String>();
		TestWorkbench.onShell("Properties for " + project.getName(), shell -> {
			Composite page = (Composite) ((IPreferencePage) ((PreferenceDialog) shell.getData()).getSelectedPage()).getControl();
			// Only the first TabFolder found on the page is read.
			for (TabItem item : TestWorkbench.find(page, TabFolder.class, f -> true).getItems())
				tabs.add(item.getText());
			action.run(shell);
		});
		TestWorkbench.ui(() -> PreferencesUtil.createPropertyDialogOn(MCUIdePlugin.getActiveWorkbenchShell(), project,
				"org.eclipse.cdt.managedbuilder.ui.properties.Page_BuildSettings", null, null).open());
		return tabs;
	}

	/** The combos of the target tab: series, mcu, board. */
	static Combo combo(Composite parent, int n) {
		int[] i = { 0 };
		// The search runs only inside the group titled Target, so the index counts only that
		// group's combos, in the order find tests them.
		return TestWorkbench.find(TestWorkbench.find(parent, Group.class, g -> g.getText().equals("Target")), Combo.class, c -> i[0]++ == n);
	}

	@Test
	void targetTabOfAnMcuProjectChangesItsBoardAndMcu() throws Exception {
		IProject other = NewCProjectWizard.createProject("not_mcu", null, ManagedBuildManager.EXE_PROJECT_TYPE_ID, null);
		IProject project = TestWorkbench.newProject("mcu_target", "Executable", "NUCLEO-F401RE");
		try {
			assertEquals(List.of(), buildTabs(other, shell -> TestWorkbench.click(shell, "Cancel")));
			// The combo texts are copied out while the page shows and are compared only after the
			// dialog has closed and its widgets are disposed.
			String[] shown = new String[3];
			assertEquals(List.of("Target"), buildTabs(project, shell -> {
				for (int i = 0; i < 3; i++)
					shown[i] = combo(shell, i).getText();
				combo(shell, 0).setText("STM32L4");
				// Picking a board alone sets the mcu to that board's mcu and keeps the series just
				// chosen.
				combo(shell, 2).setText("STM32L476G-EVAL");
				assertEquals("STM32L476RGTx", combo(shell, 1).getText());
				assertEquals("STM32L4", combo(shell, 0).getText());
				TestWorkbench.click(shell, "Apply and Close");
			}));
			assertEquals(List.of("STM32F4", "STM32F401RETx", "NUCLEO-F401RE"), List.of(shown));
			IToolChain toolChain = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain();
			assertEquals("STM32L476G-EVAL", toolChain.getOptionBySuperClassId(OPTION + "board").getStringValue());
			assertEquals("STM32L476RGTx", toolChain.getOptionBySuperClassId(OPTION + "mcu").getStringValue());
		} finally {
			other.delete(true, null);
			project.delete(true, null);
		}
	}
}
