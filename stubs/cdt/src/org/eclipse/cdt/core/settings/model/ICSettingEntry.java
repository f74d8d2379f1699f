// Stands in for Eclipse CDT: a setting entry (include path, macro, source folder...) of a given kind.
package org.eclipse.cdt.core.settings.model;

public interface ICSettingEntry {
	int BUILTIN = 1;
	int READONLY = 1 << 1;
	int VALUE_WORKSPACE_PATH = 1 << 3;

	int INCLUDE_PATH = 1;
	int MACRO = 1 << 2;
	int MACRO_FILE = 1 << 3;
	int SOURCE_PATH = 1 << 7;

	String getName();

	String getValue();

	int getFlags();
}
