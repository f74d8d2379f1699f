package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.Board;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** OpenOCD script data: the debug devices a board can name, each with the debug interfaces it offers. */
public class OpenOCDScriptGenerator {

	/** Debug device to the OpenOCD interface script it uses. */
	private static final Map<String, String> INTERFACE_SCRIPTS = Map.of("ST-LinkV2", "stlink-v2.cfg", "ST-LinkV2-1", "stlink-v2-1.cfg",
			"ST-LinkV3", "stlink.cfg");

	/**
	 * Built anew on each call. Insertion order fixes the order in which the devices are listed.
	 */
	public static Map<String, ArrayList<String>> getMapSupportedDebugDev() {
		Map<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
		map.put("ST-LinkV2", new ArrayList<String>(Arrays.asList("SWD", "JTAG")));
		map.put("ST-LinkV2-1", new ArrayList<String>(Arrays.asList("SWD")));
		map.put("ST-LinkV3", new ArrayList<String>(Arrays.asList("SWD", "JTAG")));
		return map;
	}

	/**
	 * Writes the OpenOCD board script of a board: its debug device's interface, the transport of its
	 * debug interface, and the target script of its MCU's line (the first 7 characters of the MCU id,
	 * "stm32f4" for "stm32f401retx", give "stm32f4x.cfg").
	 */
	public static void generateBoardScript(Board board, File file) throws IOException {
		// Needs a board with an MCU id.
		String mcuId = board.getMcuId().toLowerCase();
		String script = "# OpenOCD board script of " + board.getName() + "\n"
				+ "source [find interface/" + INTERFACE_SCRIPTS.getOrDefault(board.getDbgDEV(), "stlink.cfg") + "]\n"
				+ "transport select " + ("JTAG".equals(board.getDbgIF()) ? "hla_jtag" : "hla_swd") + "\n"
				+ "source [find target/" + mcuId.substring(0, Math.min(7, mcuId.length())) + "x.cfg]\n";
		// Creates the script's folder when needed. writeString replaces an existing script.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), script);
	}
}
