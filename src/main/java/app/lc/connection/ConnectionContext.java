/*
 * Holds the state of one connection on a single interface: its secure channel handler, the BLE and
 * HCE packet and APDU queues, a Tag 1 assembly buffer, the list of requested files and the
 * command-processor state with its queuing, locking and staleness flags. The handler and queues
 * come from initQueues after construction and stay null until then; reset skips whatever is still
 * null. ConnectionManager keeps one context per interface type, because equality compares only the
 * type. It reads isReadyToSend, getQueued, getKeyType and getStale to decide whether another
 * interface's context may go ahead. Most flags are read and written under the private lock.
 */
package app.lc.connection;

import app.ble.CommandProcessor;
import app.plugin.message.FileId;
import app.securechannel.responses.SecureChannel;
import app.types.AddressingModeNative;
import app.types.BlobWrapper;
import app.types.CommInterface;
import app.types.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

public class ConnectionContext {
    //Transport Layer
    private SecureChannel handler;

    /**
     * Per-interface packet queues for this context's slot, handed in by initQueues and null until
     * then; the queue used is picked from the context's own interface and the wrapper type.
     */
    private Queue<byte[]> blePlainQueue;
    private Queue<byte[]> bleEncryptedQueue;
    private Queue<byte[]> bleApduQueue;
    private Queue<byte[]> hcePlainQueue;
    private Queue<byte[]> hceEncryptedQueue;
    private Queue<byte[]> hceApduQueue;

    private CommInterface type;
    private final Object lock;

    /**
     * ticketNumber, sessionId and status are plain values that reset leaves untouched.
     */
    private long ticketNumber;
    /**
     * Created only in initQueues, so writeTag1 and getTag1Buffer need initQueues to have run
     * first.
     */
    private ByteArrayOutputStream tag1Buffer;
    private UUID sessionId;
    private int operationCount;
    private boolean queued;
    /**
     * Wall-clock milliseconds at which the context was marked queued, or 0 when not queued;
     * canAcquire compares these so the earlier waiter wins.
     */
    private long queuedAt;

    private boolean locked;
    private boolean finished;
    private boolean busy;

    private CommandProcessor.State state;
    private CommandProcessor.KeyType keyType;
    /**
     * Set by isReadyToSend when a busy BLE or HCE context has run for more than 1000 ms since
     * markStarted; canAcquire resets a stale context instead of waiting for it.
     */
    private boolean stale;
    private long startTime;

    private LinkedList<FileId> requests;
    private AddressingModeNative status;
    /**
     * For the LC interface this flag alone decides isReadyToSend; the request handler holds it
     * true while it processes a request.
     */
    private boolean pendingAnswer;



    public ConnectionContext(CommInterface type) {
        super();

        this.handler = null;

        this.blePlainQueue = null;
        this.bleEncryptedQueue = null;
        this.bleApduQueue =  null;
        this.hcePlainQueue = null;
        this.hceEncryptedQueue = null;
        this.hceApduQueue =  null;

        this.type =type;
        this.lock = new Object();

        this.ticketNumber = 0;
        this.sessionId = new UUID(0,0);
        this.status = AddressingModeNative.Unknown;
        this.pendingAnswer = false;


        // reset sets the state to ready and clears every flag; the handler and queues are still
        // null here, so only the field defaults are affected.
        reset();
    }


    public void initQueues(SecureChannel handler,
                           Queue<byte[]> blePlainQueue,
                           Queue<byte[]> bleEncryptedQueue,
                           Queue<byte[]> bleApduQueue,
                           Queue<byte[]> hcePlainQueue,
                           Queue<byte[]> hceEncryptedQueue,
                           Queue<byte[]> hceApduQueue) {
        this.handler = handler;

        this.blePlainQueue = blePlainQueue;
        this.bleEncryptedQueue= bleEncryptedQueue;
        this.bleApduQueue = bleApduQueue;
        this.hcePlainQueue = hcePlainQueue;
        this.hceEncryptedQueue = hceEncryptedQueue;
        this.hceApduQueue = hceApduQueue;
        // The 200-byte capacity is only the starting size; writeTag1 enforces the 5120-byte limit.
        this.tag1Buffer = new ByteArrayOutputStream(200 );

        // Marks the context as not busy once its queues are wired.
        this.busy = false;

    }

    /**
     * Returns null for any interface other than BLE or HCE, and for any wrapper other than PLAIN
     * or ENCRYPTED_MACED_FILE_KEYS.
     */
    private Queue<byte[]> queueFor(CommInterface type, BlobWrapper wrapperType) {
        Queue<byte[]> ble =null;
        if (type == CommInterface.BLE) {
            if (wrapperType == BlobWrapper.PLAIN) {
                ble = blePlainQueue;
            } else if (wrapperType == BlobWrapper.ENCRYPTED_MACED_FILE_KEYS) {
                ble = bleEncryptedQueue;
            }
        }
        else if (type == CommInterface.HCE) {
            if (wrapperType == BlobWrapper.PLAIN) {
                ble = hcePlainQueue;
            } else if (wrapperType == BlobWrapper.ENCRYPTED_MACED_FILE_KEYS) {
                ble = hceEncryptedQueue;
            }
        }
        return ble;
    }



    /**
     * Picks the APDU queue for BLE or HCE; LC and any other interface get null.
     */
    private Queue<byte[]> queueForType(CommInterface type) {
        Queue<byte[]> ble =null;
        if (type == CommInterface.BLE) {
            ble = bleApduQueue;
        }
        else if (type == CommInterface.HCE) {
            ble = hceApduQueue;
        }
        return ble;
    }

    /*
     * Enqueue packets on the queue of the current interface
     * for the given wrapper type.
     */
    public void enqueue(BlobWrapper type, byte[] plain)
            throws ServiceException{

        // The queue follows this context's own interface, not a parameter; for an LC context
        // queueFor returns null and the packet is not stored, with no error raised.
        Queue<byte[]> queue = queueFor(getType(), type);

        // Check if used for LC type.
        if (queue != null) {
            // At most 5000 packets per queue: with 5000 already queued the next call throws
            // LC_MESSAGE_QUEUE_FULL and the packet is not added.
            if (queue.size() >= 5000) {
                throw new ServiceException(ErrorCode.LC_MESSAGE_QUEUE_FULL,"Queue full..current queue size: " + queue.size());
            }
            queue.add(plain);

        }
    }

    /**
     * Removes and returns the head of the queue matching the wrapper; a missing or empty queue
     * yields an empty array, so callers cannot tell that apart from an empty packet.
     */
    public byte[] pollApdu(BlobWrapper type) {
        Queue<byte[]> queue = queueFor(getType(),type);
        if (queue == null) {
            return new byte[0];

        }
        if (queue.isEmpty()) {
            return new byte[0];
        }
        return queue.remove();
    }

    /**
     * Same as pollApdu but drains the interface's APDU queue, again returning an empty array when
     * there is nothing to take.
     */
    public byte[] pollNextApdu() {
        Queue<byte[]> queue = queueForType(getType());
        if (queue == null) {
            return new byte[0];

        }
        if (queue.isEmpty()) {
            return new byte[0];
        }
        return queue.remove();
    }


    /**
     * Returns null when the request list is empty; canAcquire uses this first entry as the file
     * the context is working on.
     */
    public FileId getFirstRequest() {
        synchronized (lock) {
            FileId result = null;
            if (requests.size() > 0) {
                result = requests.getFirst();
            }
            return result;
        }
    }

    public void setFirstRequest(FileId fileId) {
        synchronized (lock) {
            // Replaces the whole request list with a new one holding only this file.
            this.requests = new LinkedList<FileId>();
            requests.addFirst(fileId);
        }
    }

    /**
     * Appends data to the Tag 1 buffer.
     */
    public void writeTag1(byte[] bytes) throws ServiceException {
        // Bytes are appended first and the size is checked afterwards: with 5000 bytes stored,
        // writing 200 more gives 5200, above 5 * 1024 = 5120, so the whole buffer, earlier data
        // included, is discarded and the call throws.
        try {
            tag1Buffer.write(bytes);

        }
        catch (IOException ex) {
            // An IO failure also clears the buffer before reporting GENERAL_ERROR, so no partial
            // data is kept.
            tag1Buffer.reset();
            throw new ServiceException(ErrorCode.GENERAL_ERROR, "Error when writing to Tag 1 buffer, " + ex.toString());
        }

        if (tag1Buffer.size() > 5 * 1024) {
            tag1Buffer.reset();

            throw new ServiceException(ErrorCode.GENERAL_ERROR, "Lc Service Tag 1 buffer full");

        }
    }

    public void resetTag1Buffer() {
        synchronized (lock) {
            tag1Buffer.reset();
        }
    }

    public byte[] getTag1Buffer() {
        // Returns a copy; later writes do not change an array already handed out.
        return tag1Buffer.toByteArray();
    }

    /**
     * Empties only the two APDU queues; both must have been set by initQueues.
     */
    public void clearQueues() {

        synchronized (lock) {
            bleApduQueue.clear();
            hceApduQueue.clear();
        }
    }

    /**
     * Leaves type, keyType, pendingAnswer, status, ticket number and session id unchanged;
     * everything else returns to its starting value.
     */
    public void reset() {
        setState(CommandProcessor.State.eLC_State_ready);
        if (handler != null) {
            // The secure channel is reset together with the context, so a later exchange starts
            // fresh.
            handler.reset();
        }

        if (blePlainQueue != null) {
            blePlainQueue.clear();
        }

        if (bleEncryptedQueue != null) {
            bleEncryptedQueue.clear();
        }

        if (bleApduQueue != null) {
            bleApduQueue.clear();
        }

        if (hcePlainQueue != null) {
            hcePlainQueue.clear();
        }

        if (hceEncryptedQueue != null) {
            hceEncryptedQueue.clear();
        }

        if (hceApduQueue != null) {
            hceApduQueue.clear();
        }

        if (tag1Buffer != null) {
            tag1Buffer.reset();
        }

        requests = new LinkedList<FileId>();

        finished = false;
        stale = false;
        locked = false;
        queued = false;
        queuedAt = 0;
        operationCount = 0;
        state = CommandProcessor.State.eLC_State_ready;

        busy = false;
        // A zero start time makes getElapsedTime return the full current epoch milliseconds until
        // markStarted runs again.
        startTime = 0;
    }

    @Override
    public String toString() {
        String strIface;

        // Any interface other than BLE, HCE or LC prints as Unknown.
        switch (type) {
            case BLE:
                strIface = "BLE";
                break;
            case HCE:
                strIface = "HCE";
                break;
            case LC:
                strIface = "LC";
                break;
            default:
                strIface = "Unknown";
                break;
        }

        StringBuilder sb = new StringBuilder();

        sb.append(String.format(Locale.getDefault(), "Connection Context with interface: %s, pending answer:%s ",strIface, this.pendingAnswer));
        if (getQueued()) {
            // The number printed after the ticket label is the queuing timestamp in milliseconds
            // from getQueuedAt.
            sb.append(String.format(Locale.getDefault(), " context is queued, with ticket nr %d ", getQueuedAt()));
        }


        return sb.toString();

    }

    public AddressingModeNative getStatus() {
        return status;
    }

    public void setStatus(AddressingModeNative status) {
        this.status = status;
    }

    public SecureChannel getHandler() {
        synchronized (lock) {
            return handler;
        }
    }

    public void setPendingAnswer(boolean answer) {
        this.pendingAnswer = answer;
    }

    public boolean getPendingAnswer() {
        return pendingAnswer;
    }

    public long getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(long ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public long getQueuedAt() {
        long time = 0;
        synchronized (lock) {
            time = queuedAt;
        }
        return time;
    }

    public boolean getQueued() {
        boolean result = false;
        synchronized (lock) {
            result = queued;
        }
        return result;
    }

    /**
     * Queuing records the current time and dequeuing resets it to 0, both under the lock so
     * getQueued and getQueuedAt agree.
     */
    public void setQueued(boolean queued) {

        synchronized (lock) {
            this.queued = queued;
            if  (queued) {
                this.queuedAt = System.currentTimeMillis();

            }
            else {
                queuedAt = 0;
            }
        }
    }

    public LinkedList<FileId> getRequests() {
        synchronized (lock) {
            // Returns the internal list itself, so changes made through it affect this context.
            return requests;
        }
    }

    public void setRequests(LinkedList<FileId> requests) {
        synchronized (lock) {
            // Copies the given entries into a new list, so later changes to the caller's list do
            // not reach this context.
            this.requests = new LinkedList<FileId>();
            this.requests.addAll(requests);
        }
    }

    public int getOperationCount() {
        return operationCount;
    }

    public void setOperationCount(int operationCount) {
        this.operationCount = operationCount;
    }

    public CommandProcessor.KeyType getKeyType() {
        synchronized (lock) {
            return keyType;
        }
    }

    public void setKeyType(CommandProcessor.KeyType keyType) {
        synchronized (lock) {
            this.keyType = keyType;
        }
    }

    public boolean getStale() {
        synchronized (lock) {
            return stale;
        }
    }

    public void setStale(boolean stale) {
        synchronized (lock) {
            this.stale = stale;
        }
    }

    public CommandProcessor.State getState() {
        synchronized (lock) {
            return state;
        }
    }

    public void setState(CommandProcessor.State state) {
        // Every state change also clears locked and stale, through setStateAndReset.
        setStateAndReset(state);

    }

    public void setStateAndReset( CommandProcessor.State state) {
        synchronized (lock) {
            this.state = state;
            this.locked = false;
            this.stale = false;

        }
    }

    /**
     * Milliseconds since markStarted; with startTime 0 this equals the current epoch time.
     */
    public long getElapsedTime() {
        long elapsed = 0;
        synchronized (lock) {
            elapsed = (System.currentTimeMillis() - this.startTime);

        }
        return elapsed;
    }

    public void setLocked() {
        synchronized (lock) {
            this.locked = true;
        }
    }

    public boolean getLocked() {
        synchronized (lock) {
            return this.locked;
        }
    }

    public boolean getBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Only file_selected and ready count as idle; every other state means a command is in
     * progress.
     */
    public boolean isStateBusy() {
        synchronized (lock) {
            boolean result = false;

            if (this.state != CommandProcessor.State.eLC_State_file_selected &&
                    this.state != CommandProcessor.State.eLC_State_ready)  {
                result = true;
            }

            return result;
        }
    }

    public boolean getFinished() {
        return finished;
    }

    /**
     * For BLE and HCE, ready means a command is in progress, and each check also refreshes stale:
     * started at time T and checked at T + 1500 ms, the elapsed 1500 is above 1000, so stale
     * becomes true. For LC, readiness is the pending-answer flag.
     */
    public boolean isReadyToSend() {
        boolean ready = false;

        if (isNonLc()) {
            ready = isStateBusy();

            if (ready) {
                setStale( getElapsedTime() > 1000 );


            }
        }
        else {
            ready = getPendingAnswer();
        }
        return ready;


    }

    public boolean isNonLc() {
        boolean nonLc = true;
        // Only the LC interface is treated as LC; every other interface takes the state-based path
        // in isReadyToSend.
        if ( this.type.equals(CommInterface.LC)) {
            nonLc = false;
        }
        return  nonLc;
    }

    public void handleFlag(boolean b) {

    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Starts the clock that isReadyToSend uses to flag a stale context.
     */
    public void markStarted() {
        synchronized (lock) {
            startTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || obj.getClass() != this.getClass())
            return false;

        // Two contexts are equal when they share an interface type, whatever their state;
        // ConnectionManager relies on this in indexOf to keep one context per type.
        return isSameConnection(obj);
    }

    private boolean isSameConnection(Object obj) {
        ConnectionContext rhs = (ConnectionContext) obj;
        return type == rhs.getType();
    }

    @Override
    public int hashCode() {
        // Built from the type alone, matching equals.
        return type.hashCode() * 31;
    }

    public CommInterface getType() {
        return type;
    }

    public void handleStatusWord(byte sw1, byte sw2, byte sw3, byte sw4) {

    }
}
