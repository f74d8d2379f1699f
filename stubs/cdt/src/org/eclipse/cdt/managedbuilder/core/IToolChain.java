// Stands in for Eclipse CDT: a toolchain and its options.
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {
	/** The option made from the option whose id is given, null if none. */
	IOption getOptionBySuperClassId(String id);
}
