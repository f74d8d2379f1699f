// Stands in for Eclipse CDT: the entries, by kind, that one language (e.g. org.eclipse.cdt.core.gcc) uses.
package org.eclipse.cdt.core.settings.model;

import java.util.List;

public interface ICLanguageSetting {
	String getLanguageId();

	/** A new list of the entries of that kind: changing it changes nothing until setSettingEntries. */
	List<ICLanguageSettingEntry> getSettingEntriesList(int kind);

	void setSettingEntries(int kind, List<ICLanguageSettingEntry> entries);
}
