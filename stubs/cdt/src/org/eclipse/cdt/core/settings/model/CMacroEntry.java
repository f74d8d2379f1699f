// Stands in for Eclipse CDT: a macro (symbol) entry.
package org.eclipse.cdt.core.settings.model;

public final class CMacroEntry extends ACSettingEntry implements ICLanguageSettingEntry {
	public CMacroEntry(String name, String value, int flags) {
		super(MACRO, name, value, flags);
	}
}
