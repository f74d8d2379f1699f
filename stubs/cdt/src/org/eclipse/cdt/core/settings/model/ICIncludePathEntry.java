// Stands in for Eclipse CDT: an include path entry.
package org.eclipse.cdt.core.settings.model;

public interface ICIncludePathEntry extends ICLanguageSettingEntry {
}
