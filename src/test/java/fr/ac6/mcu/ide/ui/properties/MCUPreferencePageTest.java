/*
 * Checks that a firmware download directory entered on the plugin's preference page replaces the
 * default folder under the roaming location. The new value must show up both in the preference
 * store and in getRoamingFirmwareLocation. The page is opened through the workbench preferences
 * command with the page id as parameter, while an onShell action set up beforehand fills the
 * page's first text field and applies.
 */
package fr.ac6.mcu.ide.ui.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.TestWorkbench;

class MCUPreferencePageTest {

	@BeforeAll
	static void ide() throws Exception {
		TestWorkbench.start();
	}

	@Test
	void downloadDirectorySetInPreferencesIsWhereFirmwaresGo() throws Exception {
		String roaming = MCUIdePlugin.getRoamingFirmwareLocation();
		// Before any change, firmwares go to a firmwares folder inside the roaming location.
		assertEquals(new File(MCUIdePlugin.getRoamingLocation(), "firmwares").getPath(), roaming);
		String dir = new File("target/test-ide/downloads").getAbsolutePath();
		new File(dir).mkdirs();
		TestWorkbench.onShell("Preferences", shell -> {
			// A JFace window stores itself as its shell's data, so this yields the
			// PreferenceDialog; its selected page is the one named by the command parameter.
			Composite page = (Composite) ((IPreferencePage) ((PreferenceDialog) shell.getData()).getSelectedPage()).getControl();
			Text text = TestWorkbench.find(page, Text.class, t -> true);
			text.setText(dir);
			TestWorkbench.click(shell, "Apply and Close");
		});
		TestWorkbench.ui(() -> {
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			ParameterizedCommand open = ParameterizedCommand.generateCommand(
					commands.getCommand(IWorkbenchCommandConstants.WINDOW_PREFERENCES),
					Map.of("preferencePageId", "fr.ac6.mcu.ide.preferences"));
			// The onShell action closes the dialog with Apply and Close, so by the time this
			// returns the new value has been stored.
			return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(open, null);
		});
		assertEquals(dir, MCUIdePlugin.getDefault().getPreferenceStore().getString(MCUPreferencePage.PREF_USER_FIRMWARE_DOWNLOAD_DIR));
		assertEquals(dir, MCUIdePlugin.getRoamingFirmwareLocation());
	}
}
