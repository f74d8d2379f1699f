// Stands in for Eclipse CDT: a collector whose collected information can be dropped.
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.resources.IProject;

public interface IScannerInfoCollectorCleaner {
	void deleteAll(IProject project);
}
