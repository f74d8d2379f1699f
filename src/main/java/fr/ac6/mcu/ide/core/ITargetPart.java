package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.core.svd.Device;

import java.io.File;
import java.util.ArrayList;

/**
 * A part of the target catalogue: a series (Family), an MCU or a board. Parts are linked by id: a board
 * names its MCU, an MCU its series, a series its parent series; the root series has no parent.
 */
public interface ITargetPart {

	/**
	 * Unique within a kind: TargetPart equality compares kind and id.
	 */
	public String getId();

	public String getName();

	/** The part this one belongs to, looked up by id in the catalogue; null for the root series. */
	public ITargetPart getParent();

	/** The id of the part this one belongs to; null for the root series. */
	public default String getParentId() {
		// Goes through getParent(), so the lookup runs up to twice per call.
		return getParent() != null ? getParent().getId() : null;
	}

	/** The firmwares defined at this level; the inherited ones are found by walking the parents. */
	public ArrayList<Firmware> getListFirmwares();

	/** The C defines of this level only. */
	public ArrayList<CDefine> getListCDefines();

	/** The CMSIS SVD file named by the definition (a name under resources/cmsis/...), or null. */
	public File getSvd();

	public Device getDevice();

	public void setDevice(Device device);
}
