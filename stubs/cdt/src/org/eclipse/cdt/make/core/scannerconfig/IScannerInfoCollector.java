// Stands in for Eclipse CDT: collects discovered scanner information.
package org.eclipse.cdt.make.core.scannerconfig;

public interface IScannerInfoCollector {
}
