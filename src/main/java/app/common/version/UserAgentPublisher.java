package app.common.version;

import com.google.firebase.components.d_2;
import com.google.firebase.components.n_2;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPublisher implements UserAgentSource {
    private final String userAgent;

    private final VersionInfoProvider infoProvider;

    public static d_2<UserAgentSource> getComponent() {
        d_2.b_2 builder = d_2.a(UserAgentSource.class);
        builder.b(n_2.g(LibraryVersion.class));
        builder.f(LibraryVersionComponentFactory.getInstance());
        return builder.d();
    }

    UserAgentPublisher(Set<LibraryVersion> libraryVersions, VersionInfoProvider infoProvider) {
        this.userAgent = formatVersions(libraryVersions);
        this.infoProvider = infoProvider;
    }

    private static String formatVersions(Set<LibraryVersion> versions) {

        final StringBuilder userAgent = new StringBuilder();
        for (Iterator<LibraryVersion> iterator = versions.iterator(); iterator.hasNext(); ) {
            LibraryVersion version = iterator.next();
            userAgent.append(version.getLibraryName());
            userAgent.append('/');
            userAgent.append(version.getVersion());
            if (iterator.hasNext()) {
                userAgent.append(' ');
            }
        }
        return userAgent.toString();
    }

    @Override
    public String getUserAgent() {
        if (infoProvider.getLibraryVersions().isEmpty()) {
            return userAgent;
        } else {
            return userAgent + ' ' + formatVersions(infoProvider.getLibraryVersions());
        }
    }
}
