// Stands in for Eclipse CDT: one configuration (e.g. Debug) of a C/C++ project description.
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.runtime.CoreException;

public interface ICConfigurationDescription {
	String getId();

	String getName();

	ICFolderDescription getRootFolderDescription();

	ICSourceEntry[] getSourceEntries();

	void setSourceEntries(ICSourceEntry[] entries) throws CoreException, WriteAccessException;

	/** Referenced project name to configuration id; a copy. */
	Map<String, String> getReferenceInfo();

	void setReferenceInfo(Map<String, String> refs);

	/** What the build system keeps for this configuration (the managed build configuration). */
	CConfigurationData getConfigurationData();
}
