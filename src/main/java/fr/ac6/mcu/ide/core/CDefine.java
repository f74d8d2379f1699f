package fr.ac6.mcu.ide.core;

/**
 * A C define of a target part or firmware: cDefine names the slot (a child's define of the same name
 * replaces its ancestor's), defineValue is the macro given to the compiler.
 */
public class CDefine {

	private String cDefine;
	private String defineValue;

	/**
	 * Neither value is checked. The parser passes "" for an absent attribute.
	 */
	public CDefine(String cDefine, String defineValue) {
		this.cDefine = cDefine;
		this.defineValue = defineValue;
	}

	public String getcDefine() {
		return cDefine;
	}

	public String getDefineValue() {
		return defineValue;
	}
}
