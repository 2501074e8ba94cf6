/*
 * Channel error carrying an SdkStatus; ChannelStateManager builds it from an ErrorException's
 * status.
 */
package app.transport.channel;

import app.common.error.CoreException;
import app.plugin.message.SdkStatus;

public class ChannelException extends CoreException {
    public ChannelException(SdkStatus responseCode) { super(responseCode); }
    @Override
    public SdkStatus getStatus() { return super.getStatus(); }
}
