// Stands in for Eclipse CDT: the settings of a folder in one configuration.
package org.eclipse.cdt.core.settings.model;

public interface ICFolderDescription extends ICResourceDescription {
	/** The C setting, and the C++ one when the project has the C++ nature. */
	ICLanguageSetting[] getLanguageSettings();
}
