// Stands in for Eclipse CDT: the scanner discovery settings of a configuration, by context.
package org.eclipse.cdt.build.core.scannerconfig;

import java.util.Map;

import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;

public interface ICfgScannerConfigBuilderInfo2Set {
	Map<CfgInfoContext, IScannerConfigBuilderInfo2> getInfoMap();
}
