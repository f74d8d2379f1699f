// Stands in for Eclipse CDT: scanner discovery profiles.
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.core.resources.IProject;

public class ScannerConfigProfileManager {
	private static final ScannerConfigProfileManager INSTANCE = new ScannerConfigProfileManager();

	public static ScannerConfigProfileManager getInstance() {
		return INSTANCE;
	}

	public SCProfileInstance getSCProfileInstance(IProject project, InfoContext context, String profileId) {
		// Arguments ignored; CDT loads the profile the id names.
		return new SCProfileInstance();
	}
}
