package app.common.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Holds the library versions known at run time, one instance for the process. */
final class VersionInfoProvider {
  /**
   * volatile so that a thread passing the unlocked check never sees a partly built instance.
   */
  private static volatile VersionInfoProvider instance;

  private final Set<LibraryVersion> libraryVersions = new HashSet<>();

  private VersionInfoProvider() {}

  static VersionInfoProvider getInstance() {
    // Read into a local, so the fast path reads the volatile field once.
    VersionInfoProvider provider = instance;
    if (provider == null) {
      synchronized (VersionInfoProvider.class) {
        provider = instance;
        if (provider == null) {
          provider = new VersionInfoProvider();
          instance = provider;
        }
      }
    }
    return provider;
  }

  /** A copy taken under the lock, so callers may iterate it freely. */
  Set<LibraryVersion> getLibraryVersions() {
    // Locks on the set itself, so any writer must lock on the same set.
    synchronized (libraryVersions) {
      return Collections.unmodifiableSet(new HashSet<>(libraryVersions));
    }
  }
}
