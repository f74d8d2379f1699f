// Stands in for Eclipse CDT: scanner discovery settings (profile, providers' run commands).
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.runtime.CoreException;

public interface IScannerConfigBuilderInfo2 {
	String getSelectedProfileId();

	String getProviderRunCommand(String providerId);

	void setProviderRunCommand(String providerId, String command);

	void save() throws CoreException;
}
