package fr.ac6.mcu.ide;

/**
 * Names shared by the classes of the MCU IDE plug-in.
 */
public interface IMCUIdeConstants {

	/** Folder of OpenOCD scripts (board, target, interface scripts) under a board definition folder. */
	public static final String OPENOCD_SCRIPTS_DIR = "openocd";
}
