package app.common.version;

import com.google.firebase.components.e_2;
import com.google.firebase.components.g_2;

final class LibraryVersionComponentFactory implements g_2 {
  private static final LibraryVersionComponentFactory instance =
      new LibraryVersionComponentFactory();

  private LibraryVersionComponentFactory() {}

  public static g_2 getInstance() {
    return instance;
  }

  @Override
  public Object a(e_2 container) {
    return new UserAgentPublisher(
        container.d(LibraryVersion.class), VersionInfoProvider.getInstance());
  }
}
