/*
 * Keeps up to three ConnectionContext slots, one per interface type, each wired to its own
 * SecureChannel and six queues, all built in initialize. File requests are tracked as Answer
 * entries keyed by FileId. canAcquire lets a context proceed only when no other interface's
 * context is working on a file it requested, and waitUntilFree polls this with a timeout. A
 * separate gate made of suspended, inUse and waiting is guarded by a static lock shared by every
 * instance: acquire waits while suspended, release clears it, and checkNotBusy rejects concurrent
 * access. initialize must run before getContext, or building a slot fails on the empty resource
 * lists.
 */
package app.lc.connection;

import app.ble.CommandProcessor;
import app.plugin.message.FileId;
import app.securechannel.cipher.CryptoException;
import app.securechannel.responses.SecureChannel;
import app.types.Answer;
import app.types.CommInterface;
import file.sync.InvalidFileException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionManager {
    /**
     * inUse is set by acquire, and waiting is set while acquire finds the manager suspended;
     * release clears both.
     */
    private boolean inUse;
    private boolean waiting;
    private boolean suspended;

    private byte[] contextData;
    private byte[] responseData;

    private ArrayList<ConnectionContext> contexts;
    /**
     * Request entries keyed by FileId; addRequest replaces any existing entry for the same file.
     */
    private HashMap<FileId, Answer> byRequest;

    /**
     * Entry i of channels and of each queue list belongs to context slot i.
     */
    private ArrayList<SecureChannel> channels;

    private ArrayList<Queue<byte[]>> blePlainQueues;
    private ArrayList<Queue<byte[]>> bleEncryptedQueues;
    private ArrayList<Queue<byte[]>> bleApduQueues;
    private ArrayList<Queue<byte[]>> hcePlainQueues;
    private ArrayList<Queue<byte[]>> hceEncryptedQueues;
    private ArrayList<Queue<byte[]>> hceApduQueues;


    /**
     * Static, so suspend, acquire and release are coordinated across all ConnectionManager
     * instances.
     */
    private static final Object lock = new Object();


    public ConnectionManager() {
        this.contextData = new byte[0];

        this.contexts = new ArrayList<>(3);
        this.byRequest = new HashMap<>();

        this.channels =  new ArrayList<>(3);
        this.blePlainQueues = new ArrayList<>(3);
        this.bleEncryptedQueues= new ArrayList<>(3);
        this.bleApduQueues = new ArrayList<>(3);
        this.hcePlainQueues = new ArrayList<>(3);
        this.hceEncryptedQueues =  new ArrayList<>(3);
        this.hceApduQueues =  new ArrayList<>(3);



    }

    /**
     * Returns the first active entry whose source project id equals the ticket, or null; HashMap
     * iteration order is unspecified, so with duplicates which one is found is not fixed.
     */
    public Answer findByTicket(long ticket) {

        Answer result = null;

        Iterator<Answer> ii = byRequest.values().iterator();

        while (ii.hasNext()) {
            Answer ansx = ii.next();
            if (ansx.isActive()) {
                if (ansx.getSource().getProjectId() == ticket) {
                    result = ansx;
                    break;
                }
            }

        }
        return result;

    }

    /**
     * Returns the first entry reporting ready, in unspecified HashMap order, or null when none is
     * ready.
     */
    public Answer  findReadyEntry() {
        Answer result = null;

        Iterator<Answer> ii = byRequest.values().iterator();
        while (ii.hasNext()) {
            Answer ansx = ii.next();
            if (ansx.isReady()) {
                result = ansx;
                break;
            }
        }

        return result;
    }

    public void clearRequests() {
        byRequest.clear();

    }

    private  int findOrCreateContext(CommInterface iface) {
        // This context is built only for the lookup: because equality compares the interface type,
        // indexOf finds an existing context of the same type.
        ConnectionContext ctx = new ConnectionContext(iface);

        int size = contexts.size();
        int index = contexts.indexOf(ctx);
        if (index == -1) {
            // Slots are filled in order 0, 1, 2 with the matching resources; a type that is new
            // when three slots are taken gets -1.
            if  (size < 3) {
                ctx.initQueues(channels.get(size), blePlainQueues.get(size), bleEncryptedQueues.get(size), bleApduQueues.get(size),
                        hcePlainQueues.get(size), hceEncryptedQueues.get(size), hceApduQueues.get(size));
                contexts.add(size, ctx);
                index = size;
            }
            else {
                index = -1;
            }
        }
        return index;
    }

    /**
     * A null requester is refused. Otherwise each other context is checked: it blocks the
     * requester only when its first request is among the requester's files and it is ready to
     * send. A queued blocker wins unless the requester is queued too and queued no later. An
     * unqueued blocker wins unless both key types are read-only, or it is stale, in which case it
     * is reset and locked and the requester goes ahead.
     */
    private boolean canAcquire(ConnectionContext requester) {
        boolean result = true;

        if (requester == null) {
            result = false;
        }
        else {
            Iterator<ConnectionContext> ii = contexts.iterator();

            while (ii.hasNext()) {
                ConnectionContext ctx = ii.next();
                if ( !ctx.equals(requester)) {
                    if (requester.getRequests().contains(ctx.getFirstRequest())) {
                        // For BLE or HCE contexts this call also updates the stale flag used a few
                        // lines below.
                        if (ctx.isReadyToSend()) {

                            if (ctx.getQueued()) {
                                if (!requester.getQueued()) {
                                    result = false;
                                } else {
                                    // Earlier queuing wins: queued at 1000 ms versus a blocker
                                    // queued at 900 ms, the requester is refused; at 800 ms it may
                                    // go ahead.
                                    if (requester.getQueuedAt() > ctx.getQueuedAt()) {
                                        result = false;
                                    }
                                }
                            } else if (ctx.getKeyType() != CommandProcessor.KeyType.eLC_KeyType_RO || ( requester.getKeyType() != CommandProcessor.KeyType.eLC_KeyType_RO)) {
                                if (ctx.getStale()) {
                                    // reset clears locked, so setLocked must follow it for the
                                    // context to stay locked.
                                    ctx.reset();
                                    ctx.setLocked();

                                } else {
                                    result = false;
                                }
                            }
                        }
                    }
                }

                // The first refusal ends the scan.
                if (!result) {
                    break;
                }

            }
        }



        return result;


    }

    /**
     * Returns null when no slot is free for a new interface type.
     */
    public ConnectionContext getContext(CommInterface type) {
        int index = this.findOrCreateContext(type);
        if (index == -1) {
            return null;
        }

        else {
            return contexts.get(index);
        }

    }

    /**
     * timeout is in seconds and 0 means wait with no limit. While refused the context is marked
     * queued so canAcquire can order waiters by queuing time, and it is checked again every 200
     * ms. The result is true once access is granted and false on timeout, in which case the
     * context stays marked queued.
     */
    public boolean waitUntilFree(ConnectionContext context, double timeout) {


        long timeOfCall = System.currentTimeMillis();
        boolean nonTimeout = (timeout == 0);
        boolean freeForUse = canAcquire(context);


        if (!freeForUse) {
            context.setQueued(true);
        }

        while (!freeForUse) {
            try {
                Thread.sleep( 200);
            }
            catch (InterruptedException ex) {

            }
            // Seconds become milliseconds with the fraction kept: 1.5 gives 1500, checked after
            // each 200 ms sleep.
            long maxSeconds = (long) (timeout * 1000);

            if ( ((System.currentTimeMillis() - timeOfCall) > maxSeconds ) && ( !nonTimeout ) ) {
                break;
            }

            freeForUse =  canAcquire(context);

        }
        if ( freeForUse && context.getQueued()) {
            context.setQueued(false);
        }

        return freeForUse;
    }


    public void setSuspended( boolean flag ) {
        synchronized ( lock ) {
            this.suspended = flag;
        }
    }

    /**
     * Succeeds at once when not suspended. While suspended it marks waiting and retries after 10
     * ms sleeps; once the counter passes 20, that is after 21 sleeps or about 210 ms, it gives up
     * and returns false.
     */
    public boolean acquire()  {
        boolean result = false;
        int cont = 0;

        while (!result) {
            synchronized ( lock ) {
                if (!suspended) {
                    inUse = true;
                    result = true;
                    break;
                } else {
                    waiting = true;
                }
            }
            try {
                Thread.sleep(10);
                cont++;
                if (cont > 20) {
                    break;
                }
            } catch (InterruptedException ex) {

            }
        }
        return result;
    }

    /**
     * Throws while a caller holds the gate or is waiting on it; otherwise always returns true.
     */
    public boolean checkNotBusy() throws InvalidFileException {
        boolean isBusy = false;
        synchronized (lock) {
            isBusy = (inUse || waiting);
        }
        if (isBusy) {
            throw new InvalidFileException("Concurrent file access");
        }
        return true;
    }


    public void release() {
        synchronized (lock) {
            inUse = false;
            waiting = false;
        }
    }

    public void setResponseData(byte [] data) {
        // A null argument is ignored and the previous response data stays.
        if (data == null) {
            return;
        }

        this.responseData = data.clone();
    }

    public byte[] getResponseData() {
        // Before any response is set, an empty array is returned; otherwise a copy.
        if ( responseData == null) {
            return new byte[0];
        }

        return responseData.clone();
    }

    public byte[] getContextData() {
        return this.contextData.clone();
    }

    public void setContextData(byte[] _contextData) {
        // Stores a copy; the argument must be non-null.
        this.contextData = _contextData.clone();
    }

    public void addRequest(FileId file, boolean read, boolean write, boolean inputFeed) {
        Answer ans = new Answer(file, read, write, inputFeed, true);
        byRequest.put( file, ans);
    }

    public Answer getRequestEntry(FileId file) {
        Answer result = null;

        if (byRequest.containsKey(file)) {
            result = byRequest.get(file);
        }
        return result;
    }

    public void removeRequest(FileId f) {
        byRequest.remove(f);
    }

    /**
     * Each busy context whose first request is this file goes back to ready, which also clears its
     * locked and stale flags.
     */
    public void releaseRequest(FileId fileId) {
        Iterator<ConnectionContext> ii = this.contexts.iterator();

        while (ii.hasNext()) {
            ConnectionContext ctx = ii.next();
            if (ctx.isStateBusy()) {
                if (fileId.equals(ctx.getFirstRequest())) {
                    ctx.setState(CommandProcessor.State.eLC_State_ready);
                }
            }
        }
    }

    /**
     * Builds the three slots' channels and thread-safe queues in matching order and opens the
     * gate; calling it twice appends a second set that findOrCreateContext never reaches.
     */
    public void initialize() throws CryptoException {
        for (int f = 0; f < 3; f++) {
            this.channels.add(new SecureChannel());
            this.blePlainQueues.add(new ConcurrentLinkedQueue<byte[]>());
            this.bleEncryptedQueues.add(new ConcurrentLinkedQueue<byte[]>());
            this.bleApduQueues.add(new ConcurrentLinkedQueue<byte[]>());
            this.hcePlainQueues.add(new ConcurrentLinkedQueue<byte[]>());
            this.hceEncryptedQueues.add(new ConcurrentLinkedQueue<byte[]>());
            this.hceApduQueues.add(new ConcurrentLinkedQueue<byte[]>());
        }
        this.inUse = false;
        this.waiting = false;
        this.suspended = false;

    }
}
