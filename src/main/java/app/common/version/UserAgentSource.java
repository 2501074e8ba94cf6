package app.common.version;

/** Gives the user agent string made from the registered library versions. */
public interface UserAgentSource {
  String getUserAgent();
}
