/*
 * A getter-only view of a file: its flags, name, keyed attributes, status, size and raw bytes.
 */
package telmerex.sdk.api.model;

import java.util.Map;

public interface FileInfo {

   boolean isReadOnly();

   boolean isActive();

   String getName();

   Map<String, FileAttribute> getAttributes();

   FileStatus getStatus();

   long getSize();

   byte[] getData();
}
