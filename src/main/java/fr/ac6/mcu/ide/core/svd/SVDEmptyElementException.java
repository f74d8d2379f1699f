package fr.ac6.mcu.ide.core.svd;

/** An SVD file lacks a required element, or has it empty. */
public class SVDEmptyElementException extends Exception {

	private static final long serialVersionUID = 1L;

	public SVDEmptyElementException(String element) {
		// The element is named by its path, e.g. "device/name".
		super("SVD element <" + element + "> is missing or empty");
	}
}
