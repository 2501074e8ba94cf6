/*
 * Abstract name-and-version pair; create builds instances, and the implementation it returns
 * rejects null fields.
 */
package app.common.version;

abstract class LibraryVersion {

  public abstract String getLibraryName();

  public abstract String getVersion();

  static LibraryVersion create(String libraryName, String version) {
    return new AutoValueLibraryVersion(libraryName, version);
  }
}
