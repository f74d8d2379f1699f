// Stands in for Eclipse CDT: a managed build configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
	String getId();

	String getName();

	IToolChain getToolChain();
}
