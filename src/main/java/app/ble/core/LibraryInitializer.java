/*
 * Lazy singleton touched from other classes' static initializers; synchronized getInstance makes
 * concurrent first calls share one instance.
 */
package app.ble.core;

public final class LibraryInitializer {

	private static LibraryInitializer singleton;
	
	protected LibraryInitializer() {
		// do not instantiate
	}

    public static synchronized LibraryInitializer getInstance() {
		if (singleton == null) {
			singleton = new LibraryInitializer();
		}
		return singleton;
	}

}
