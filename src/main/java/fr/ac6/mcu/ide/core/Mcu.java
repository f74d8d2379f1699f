package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;
import java.util.ArrayList;

/** An MCU of a series: core, package, memories and FPU (an FPU name such as "fpv4-sp-d16", or none). */
public class Mcu extends TargetPart {

	private String familyId;
	private String core;
	private String pkg;
	private String fpu;
	private ArrayList<Memory> listMemories = new ArrayList<Memory>();

	public Mcu(String id, String name, String familyId, String core, String pkg, String fpu, File svd) {
		super(id, name, svd);
		this.familyId = familyId;
		this.core = core;
		this.pkg = pkg;
		this.fpu = fpu;
	}

	public ITargetPart getParent() {
		return MCUIdeResources.getInstance().getFamilyFromId(familyId);
	}

	/** The boards built on this MCU. */
	public ArrayList<ITargetPart> getChildren() {
		ArrayList<ITargetPart> children = new ArrayList<ITargetPart>();
		for (Board board : MCUIdeResources.getInstance().getListSupportedBoards()) {
			// Boards are matched by their MCU id string, so a board with no MCU id is never a
			// child.
			if (getId().equals(board.getMcuId())) {
				children.add(board);
			}
		}
		return children;
	}

	public String getCore() {
		return core;
	}

	public String getPackage() {
		return pkg;
	}

	public ArrayList<Memory> getListMemories() {
		return listMemories;
	}

	public boolean hasFpu() {
		return fpu != null && !fpu.isEmpty();
	}

	/** The value of the toolchain's FPU option for this MCU's FPU. */
	public String getFpuOptionValue() {
		// Only meaningful when hasFpu(). For example, fpu "fpv4-sp-d16" gives
		// "fr.ac6.managedbuild.option.gnu.cross.fpu.fpv4-sp-d16".
		return "fr.ac6.managedbuild.option.gnu.cross.fpu." + fpu;
	}

	public void overwrites(Mcu other) {
		overwritePart(other);
		familyId = other.familyId;
		core = other.core;
		pkg = other.pkg;
		fpu = other.fpu;
		// Takes the other's memory list itself, not a copy.
		listMemories = other.listMemories;
	}
}
