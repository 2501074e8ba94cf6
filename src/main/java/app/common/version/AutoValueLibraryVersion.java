/*
 * Immutable value holding a library name and a version, both of which must be non-null, with
 * equality on both fields against any LibraryVersion.
 */
package app.common.version;

final class AutoValueLibraryVersion extends LibraryVersion {

  private final String libraryName;
  private final String version;

  AutoValueLibraryVersion(
      String libraryName,
      String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any LibraryVersion implementation through its getters, not only instances
    // of this class.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return (this.libraryName.equals(that.getLibraryName()))
           && (this.version.equals(that.getVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the two hashes by multiplying by 1000003 and XOR-ing, so equal name and version always
    // give equal hashes, as equals requires.
    int h = 1;
    h *= 1000003;
    h ^= libraryName.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
        + "libraryName=" + libraryName + ", "
        + "version=" + version
        + "}";
  }

}
