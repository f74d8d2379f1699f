// Stands in for Eclipse CDT: a toolchain with string options, each found by the id of the option it is made from.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

public class ToolChain implements IToolChain {
	private final String id;
	/** Super-class id to option. */
	private final Map<String, Option> options = new LinkedHashMap<>();

	/** A toolchain with these options (super-class id to default value). */
	public ToolChain(String id, Map<String, String> defaults) {
		this.id = id;
		defaults.forEach((superId, value) -> options.put(superId, new Option(superId, value)));
	}

	/** A copy, its options holding the same values. */
	public ToolChain(ToolChain toolChain) {
		this.id = toolChain.id;
		toolChain.options.forEach((superId, o) -> options.put(superId, new Option(superId, o.value)));
	}

	public IOption getOptionBySuperClassId(String superId) {
		return options.get(superId);
	}

	static final class Option implements IOption {
		private final String superId;
		private String value;

		Option(String superId, String value) {
			this.superId = superId;
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		public String getStringValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
