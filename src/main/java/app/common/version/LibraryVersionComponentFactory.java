/*
 * Singleton factory that builds the user-agent publisher from the component container's set of
 * registered LibraryVersion values and the shared VersionInfoProvider instance.
 */
package app.common.version;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class LibraryVersionComponentFactory implements ComponentFactory {
  private static final LibraryVersionComponentFactory instance =
      new LibraryVersionComponentFactory();

  private LibraryVersionComponentFactory() {}

  public static ComponentFactory getInstance() {
    return instance;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new UserAgentPublisher(
        container.setOf(LibraryVersion.class), VersionInfoProvider.getInstance());
  }
}
