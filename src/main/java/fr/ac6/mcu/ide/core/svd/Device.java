package fr.ac6.mcu.ide.core.svd;

/** A CMSIS device read from an SVD file, known by that file's name. */
public class Device {

	private String fileName;

	/**
	 * Only the SVD file's name, without its folder.
	 */
	public Device(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
