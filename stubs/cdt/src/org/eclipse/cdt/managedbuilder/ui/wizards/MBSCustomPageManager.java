// Stands in for Eclipse CDT: the properties through which the custom pages of the new project wizard
// and their operations share the wizard's state; the wizard clears them when it starts.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.HashMap;
import java.util.Map;

public final class MBSCustomPageManager {
	private static final Map<String, Map<String, Object>> properties = new HashMap<>();

	public static synchronized void init() {
		properties.clear();
	}

	public static synchronized void addPageProperty(String pageId, String key, Object value) {
		properties.computeIfAbsent(pageId, id -> new HashMap<>()).put(key, value);
	}

	public static synchronized Object getPageProperty(String pageId, String key) {
		return properties.getOrDefault(pageId, Map.of()).get(key);
	}
}
