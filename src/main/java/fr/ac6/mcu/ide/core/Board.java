package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;

/**
 * A board built on an MCU (named by its id), with the debug device and interface its OpenOCD script
 * uses. A board read from a definition file knows that file.
 */
public class Board extends TargetPart implements ITargetObject {

	private String mcuId;
	private String dbgDEV;
	private String dbgIF;
	private boolean tested;
	private boolean custom;
	private File defFile;

	public Board(String id) {
		// The name starts as the id until setName replaces it. A board has no SVD of its own.
		super(id, id, null);
	}

	public ITargetPart getParent() {
		// The MCU is looked up by id on every call rather than held.
		return MCUIdeResources.getInstance().getMcuFromId(mcuId);
	}

	public String getMcuId() {
		return mcuId;
	}

	public void setMcuId(String mcuId) {
		this.mcuId = mcuId;
	}

	public String getDbgDEV() {
		return dbgDEV;
	}

	public void setDbgDEV(String dbgDEV) {
		this.dbgDEV = dbgDEV;
	}

	public String getDbgIF() {
		return dbgIF;
	}

	public void setDbgIF(String dbgIF) {
		this.dbgIF = dbgIF;
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public File getDefFile() {
		return defFile;
	}

	public void setDefFile(File defFile) {
		this.defFile = defFile;
	}

	/**
	 * Takes every field of another definition of the same board, its definition file included.
	 */
	public void overwrites(Board other) {
		overwritePart(other);
		mcuId = other.mcuId;
		dbgDEV = other.dbgDEV;
		dbgIF = other.dbgIF;
		tested = other.tested;
		custom = other.custom;
		defFile = other.defFile;
	}
}
