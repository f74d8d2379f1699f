package fr.ac6.mcu.ide.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** OpenOCD script data: the debug devices a board can name, each with the debug interfaces it offers. */
public class OpenOCDScriptGenerator {

	public static Map<String, ArrayList<String>> getMapSupportedDebugDev() {
		Map<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
		map.put("ST-LinkV2", new ArrayList<String>(Arrays.asList("SWD", "JTAG")));
		map.put("ST-LinkV2-1", new ArrayList<String>(Arrays.asList("SWD")));
		map.put("ST-LinkV3", new ArrayList<String>(Arrays.asList("SWD", "JTAG")));
		return map;
	}
}
