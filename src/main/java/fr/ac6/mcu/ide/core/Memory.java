package fr.ac6.mcu.ide.core;

/** A memory of an MCU, as its definition gives it (e.g. "FLASH", "512K", "0x08000000"). */
public class Memory {

	private String name;
	private String size;
	private String address;

	/**
	 * Values are kept as the definition's text, unparsed. An absent attribute arrives as "".
	 */
	public Memory(String name, String size, String address) {
		this.name = name;
		this.size = size;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getAddress() {
		return address;
	}
}
