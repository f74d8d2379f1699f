/*
 * Gives series, MCUs and boards one base of shared fields. overwritePart lets another definition
 * of the same part replace this one's content while the object, and so its id and its equality,
 * stays the same.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.core.svd.Device;

import java.io.File;
import java.util.ArrayList;

/** What series, MCUs and boards share: identity by kind and id, name, firmwares, C defines, SVD. */
abstract class TargetPart implements ITargetPart {

	private String id;
	private String name;
	private File svd;
	private Device device;
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();

	TargetPart(String id, String name, File svd) {
		this.id = id;
		this.name = name;
		this.svd = svd;
	}

	/** Takes the other definition's values (same kind and id). */
	void overwritePart(TargetPart other) {
		// The lists are taken by reference, so both objects share them afterwards; id and device
		// are kept from this object.
		name = other.name;
		svd = other.svd;
		listFirmwares = other.listFirmwares;
		listCDefines = other.listCDefines;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	public File getSvd() {
		return svd;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality needs the exact same class as well as the same id, so an Mcu and a Family with
		// one id are different parts; hashCode uses only the id, which agrees with this.
		return obj != null && obj.getClass() == getClass() && ((TargetPart) obj).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
