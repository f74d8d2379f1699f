package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;
import java.util.ArrayList;

/** A series of MCUs; it may belong to a parent series (the root series, "stm32", has none). */
public class Family extends TargetPart {

	private String parentId;

	public Family(String id, String name, String parentId, File svd) {
		super(id, name, svd);
		this.parentId = parentId;
	}

	public ITargetPart getParent() {
		return MCUIdeResources.getInstance().getFamilyFromId(parentId);
	}

	/** The MCUs of this series, those of its sub-series included. */
	public ArrayList<ITargetPart> getChildren() {
		ArrayList<ITargetPart> children = new ArrayList<ITargetPart>();
		for (Mcu mcu : MCUIdeResources.getInstance().getListSupportedMcus()) {
			// Walks from the MCU's series up to the root, so an MCU of a sub-series counts as a
			// child of every ancestor series.
			for (ITargetPart part = mcu.getParent(); part != null; part = part.getParent()) {
				// equals compares kind and id, so the looked-up series matches this one.
				if (equals(part)) {
					children.add(mcu);
					break;
				}
			}
		}
		return children;
	}

	public void overwrites(Family other) {
		overwritePart(other);
		parentId = other.parentId;
	}
}
