// Stands in for Eclipse CDT: an entry of a language setting.
package org.eclipse.cdt.core.settings.model;

public interface ICLanguageSettingEntry extends ICSettingEntry {
}
