// Stands in for Eclipse CDT: a toolchain option.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	Object getValue();

	String getStringValue() throws BuildException;

	void setValue(String value) throws BuildException;
}
