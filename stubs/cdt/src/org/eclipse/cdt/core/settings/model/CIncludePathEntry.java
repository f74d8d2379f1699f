// Stands in for Eclipse CDT: an include path entry.
package org.eclipse.cdt.core.settings.model;

public final class CIncludePathEntry extends ACSettingEntry implements ICIncludePathEntry {
	public CIncludePathEntry(String value, int flags) {
		super(INCLUDE_PATH, value, value, flags);
	}
}
