// Stands in for Eclipse CDT: a source folder entry with exclusion patterns relative to the folder.
package org.eclipse.cdt.core.settings.model;

import java.util.Arrays;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class CSourceEntry extends ACSettingEntry implements ICSourceEntry {
	private final IPath[] exclusions;

	public CSourceEntry(IFolder folder, IPath[] exclusions, int flags) {
		this(folder.getFullPath(), exclusions, flags);
	}

	public CSourceEntry(IPath fullPath, IPath[] exclusions, int flags) {
		super(SOURCE_PATH, fullPath.toString(), fullPath.toString(), flags);
		this.exclusions = exclusions == null ? new IPath[0] : exclusions.clone();
	}

	public IPath getFullPath() {
		return new Path(getValue());
	}

	public IPath[] getExclusionPatterns() {
		return exclusions.clone();
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Arrays.equals(exclusions, ((CSourceEntry) o).exclusions);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Arrays.hashCode(exclusions);
	}
}
