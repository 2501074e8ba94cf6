/*
 * Keeps a local count of messages stored through a CoreInterface and guards both that count and
 * every call into the settings object with one private lock. add builds an LcMessage, stores it
 * through settings and raises the count by one, while release and refresh lower or overwrite the
 * count from values the settings report. exportJson and resize only delegate. Every ErrorException
 * from settings is rethrown as a BufferException carrying the same status.
 */
package app.message.buffer;

import app.common.error.CoreInterface;
import app.common.error.ErrorException;
import app.common.error.ResultCode;
import app.common.error.CoreUtils;
import app.config.ConnectionType;
import app.plugin.message.SdkStatus;
import app.plugin.request.DeviceRole;
import app.plugin.request.EndpointType;
import app.plugin.request.FileName;
import app.plugin.request.LcMessage;

import org.json.JSONArray;

public class MessageBuffer {

    /**
     * Backing object that actually holds the messages; every public method except size delegates
     * to it while holding the lock.
     */
    private CoreInterface settings;
    /**
     * Private monitor, so outside code cannot take the lock and block the buffer.
     */
    private final Object lock;
    /**
     * Local count, starting at 0 and changed only under the lock; add, release and refresh are the
     * only methods that change it.
     */
    private int size;


    /**
     * Constructor.
     */
    public MessageBuffer(CoreInterface settings) {
        this.settings = settings;
        size = 0;
        lock = new Object();
    }


    /**
     * Decreases the buffer size by the count reported by the settings.
     */
    public void release() throws BufferException {
        synchronized (lock) {
            try {
                int count = settings.getState();
                // No lower bound is applied, so a reported count larger than the local one makes
                // size negative, e.g. size 3 minus count 5 gives -2.
                size = size - count;
            } catch (ErrorException e) {
                throw new BufferException(e.getStatus());
            }
        }
    }

    /**
     * Stores a message in the buffer.
     *
     * @throws BufferException Indicates that the buffer is full.
     */
    public void add(DeviceRole type, EndpointType provider, FileName fileId, long cardNumber, String cardInfo, ConnectionType connection, byte[] additional) throws BufferException {
        synchronized (this.lock) {
            try {
                // Calling size() here takes the same lock again, which Java monitors allow. With
                // size 49999 the message is stored and size becomes 50000; the next add throws
                // before anything is stored.
                if (size() >= 50000) {
                    SdkStatus status = CoreUtils.createError(ResultCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL, "LC Message Buffer for Backend is full");
                    throw new BufferException(status);
                }
                // The first two arguments are fixed at 1 for every message.
                LcMessage lc = new LcMessage(1, 1, type, provider, fileId, cardNumber, cardInfo, connection, additional);
                settings.storeCard(lc);
                // Raised only after storeCard returns, so a failed store leaves the count
                // unchanged.
                size = size + 1;
            } catch (ErrorException e) {
                throw new BufferException(e.getStatus());
            }
        }
    }

    /**
     * Exports all accumulated entries to a json array.
     *
     * @return the exported data.
     */
    public JSONArray exportJson() throws BufferException {
        synchronized (lock) {
            try {
                return settings.getCardsJson();
            } catch (ErrorException e) {
                throw new BufferException(e.getStatus());
            }
        }
    }

    /**
     * @return the current buffer size.
     */
    public int size() {
        synchronized (lock) {
            return size;
        }
    }

    /**
     * Refreshes the buffer size using the module feedback.
     */
    public void refresh() throws BufferException {
        synchronized (lock) {
            try {
                // Replaces the count outright instead of adjusting it.
                size = settings.getBatteryLevel();
            } catch (ErrorException e) {
                throw new BufferException(e.getStatus());
            }
        }
    }

    /**
     * Resizes the buffer.
     */
    public void resize() throws BufferException {
        synchronized (lock) {
            try {
                // The same fixed value is passed on every call, and the local count is not
                // touched.
                int result = 0x000C8000;
                settings.readValue(result);
            } catch (ErrorException e) {
                throw new BufferException(e.getStatus());
            }
        }
    }
}
