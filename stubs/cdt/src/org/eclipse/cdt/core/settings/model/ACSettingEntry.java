// Stands in for Eclipse CDT: the common part of setting entries; equal when kind, name, value and flags are.
package org.eclipse.cdt.core.settings.model;

import java.util.Objects;

public abstract class ACSettingEntry implements ICSettingEntry {
	private final int kind;
	private final String name;
	private final String value;
	private final int flags;

	protected ACSettingEntry(int kind, String name, String value, int flags) {
		this.kind = kind;
		this.name = name;
		this.value = value;
		this.flags = flags;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getFlags() {
		return flags;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		ACSettingEntry e = (ACSettingEntry) o;
		return kind == e.kind && flags == e.flags && Objects.equals(name, e.name) && Objects.equals(value, e.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, name, value, flags);
	}

	@Override
	public String toString() {
		return name + (Objects.equals(name, value) ? "" : "=" + value);
	}
}
