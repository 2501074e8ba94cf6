/*
 * Builds a user-agent string from library name/version pairs. The set injected at construction is
 * formatted once, while the info provider's versions are formatted and appended on each
 * getUserAgent call. getComponent registers the publisher with a dependency on the set of
 * LibraryVersion values and creates it through LibraryVersionComponentFactory.
 */
package app.common.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPublisher implements com.google.firebase.platforminfo.UserAgentPublisher {
    private final String userAgent;

    private final VersionInfoProvider infoProvider;

    public static Component<com.google.firebase.platforminfo.UserAgentPublisher> getComponent() {
        Component.Builder builder = Component.builder(com.google.firebase.platforminfo.UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(LibraryVersionComponentFactory.getInstance());
        return builder.build();
    }

    UserAgentPublisher(Set<LibraryVersion> libraryVersions, VersionInfoProvider infoProvider) {
        this.userAgent = formatVersions(libraryVersions);
        this.infoProvider = infoProvider;
    }

    /**
     * Joins entries as name/version separated by single spaces, in set iteration order. For
     * example, {core 1.0, auth 2.1} gives "core/1.0 auth/2.1", and an empty set gives an empty
     * string.
     */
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
        // The provider's set is read afresh on every call, so versions it reports later still
        // appear.
        if (infoProvider.getLibraryVersions().isEmpty()) {
            return userAgent;
        } else {
            return userAgent + ' ' + formatVersions(infoProvider.getLibraryVersions());
        }
    }
}
