/*
 * Checked exception with only a message, raised when a service being added already exists.
 */
package app.ble.core;

public class DuplicateServiceException extends Exception {
	public DuplicateServiceException(String error) {
		super(error);
	}
}
