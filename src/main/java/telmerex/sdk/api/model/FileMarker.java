/*
 * An empty type passed with file lock and unlock events; it declares no members.
 */
package telmerex.sdk.api.model;

public interface FileMarker {
}
