package fr.ac6.mcu.firmware;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Finds firmware scripts. A script is the file "<formatted target name>_<library type>.txt", or
 * "<formatted target name>_<library type>_<firmware version>.txt" for one firmware version only,
 * which wins over the first for that version.
 */
public class MCUFirmwarePlugin {

	public static final String FIRMWARE_SCRIPTS_DIR = "firmware_scripts";
	public static final String SCRIPT_EXT = ".txt";

	/** The script from the plug-in's own scripts (resources/firmware_scripts), or null when none. */
	public static FirmwareScript getFirmwareScript(String name, String version) {
		try {
			// A missing resources folder or a bad URI is printed and treated the same as no
			// script.
			return getFirmwareScriptFrom(new File(MCUIdePlugin.getResourceLocation(), FIRMWARE_SCRIPTS_DIR), name, version);
		} catch (URISyntaxException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The script from the given folder, or null when none. */
	public static FirmwareScript getFirmwareScriptFrom(File folder, String name, String version) {
		// With a null version this path ends in "_null.txt", so the null check below is what sends
		// a null version to the plain script.
		File script = new File(folder, name + "_" + version + SCRIPT_EXT);
		if (version == null || !script.isFile()) {
			script = new File(folder, name + SCRIPT_EXT);
		}
		// Null when neither the versioned nor the plain script is a file in the folder.
		return script.isFile() ? new FirmwareScript(script) : null;
	}
}
