/*
 * Handles one encrypted, MAC-protected exchange on an authenticated file session. The ciphertext
 * is decrypted with the connection's SecureChannel, and the first plaintext byte selects a
 * sub-command. Sub-commands 1, 2 and 3 open, extend and finish a chunked transfer buffered on the
 * connection and handed to the DbEventListener on completion; 0 optionally reports a deletion and
 * then polls the next queued reply. The reply is padded to 16 bytes, encrypted, framed with
 * command code 9 and sealed with an 8-byte MAC, so the chained IV inside SecureChannel advances on
 * both the decrypt and the encrypt.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor;
import app.db.sync.DbEventListener;
import app.lc.connection.ConnectionContext;
import java.io.ByteArrayOutputStream;

public class ChangeKeyResponse extends FileVerifier {

    public byte[] process(byte[] input, DbEventListener listener,
                          ConnectionContext conn) throws BleException {

        ByteArrayOutputStream out = new ByteArrayOutputStream(219);
        int length = input[0] & 0xff;
        int sw1 = 0; // Assume success
        byte errCode = 1;

        try {
            CommandProcessor.State state = conn.getState();
            // Requests outside the three authenticated states fail with -127 when the connection
            // is locked and with 1 otherwise.
            if (state != CommandProcessor.State.eLC_State_file_rw_authenticated &&
                    state != CommandProcessor.State.eLC_State_file_ro_authenticated &&
                    state != CommandProcessor.State.eLC_State_file_wo_authenticated)
                if (conn.getLocked())
                    throw new BleException((byte) -127);
                else throw new BleException((byte) 1);

            SecureChannel handler = conn.getHandler();
            if (handler == null)
                throw new BleException((byte) 1);

            checkRange(25, 233, length, input.length);

            // encrypted part lies between the 2-byte header and the 8-byte MAC
            int encryptedLength = input.length - 10;
            // For a 40-byte frame, the 30 bytes from offset 2 are taken as ciphertext and the last
            // 8 are left for verifyMac.
            byte[] encrypted = new byte[encryptedLength];
            System.arraycopy(input, 2, encrypted, 0, encryptedLength);
            if (encryptedLength < 16)
                throw new BleException((byte) 1);
            // On success this also replaces the channel's chained IV with the last ciphertext
            // block.
            byte[] plain = handler.decryptMessage(encrypted);

            if (!verifyMac(handler, input))
                throw new BleException((byte) 1);

            conn.markStarted();

            byte[] chunk;
            byte[] reply = new byte[0];
            int chunkLength;
            byte com = plain[0];
            switch (com) {
                case 1: // start a new transfer
                    // Busy is set first; cases 2 and 3 refuse to run unless it is set, and only a
                    // completed case 3 clears it.
                    conn.setBusy(true);
                    // Chunk length is plain[1]; it must be at most 210 and fit in the decrypted
                    // bytes after the two-byte header, otherwise status 3, so with 32 decrypted
                    // bytes the limit is 30.
                    chunkLength = plain[1] & 0xff;
                    if (chunkLength > 210)
                        throw new BleException((byte) 3);
                    if (chunkLength > plain.length - 2)
                        throw new BleException((byte) 3);
                    chunk = new byte[chunkLength];
                    System.arraycopy(plain, 2, chunk, 0, chunkLength);
                    // A new transfer discards anything collected by an earlier, unfinished one.
                    conn.resetTag1Buffer();
                    conn.writeTag1(chunk);
                    break;
                case 2: // append a chunk
                    if (!conn.getBusy())
                        throw new BleException((byte) 1);
                    chunkLength = plain[1] & 0xff;
                    if (chunkLength > 210)
                        throw new BleException((byte) 3);
                    if (chunkLength > plain.length - 2)
                        throw new BleException((byte) 3);
                    chunk = new byte[chunkLength];
                    System.arraycopy(plain, 2, chunk, 0, chunkLength);
                    conn.writeTag1(chunk);
                    break;
                case 3: // append the last chunk and hand over the collected buffer
                    if (!conn.getBusy())
                        throw new BleException((byte) 1);
                    chunkLength = plain[1] & 0xff;
                    if (chunkLength > 210)
                        throw new BleException((byte) 3);
                    if (chunkLength > plain.length - 2)
                        throw new BleException((byte) 3);
                    chunk = new byte[chunkLength];
                    System.arraycopy(plain, 2, chunk, 0, chunkLength);
                    conn.writeTag1(chunk);
                    // Holds every chunk written since case 1, including this last one.
                    byte[] tagBuffer = conn.getTag1Buffer();

                    if (listener == null)
                        throw new BleException((byte) 1);
                    // The listener checks the whole buffer with the connection type, the file
                    // chosen by the last selection and the session id; a rejection keeps the
                    // transfer open and its buffer intact.
                    if (!listener.onBlobChecked(tagBuffer, conn.getType(), conn.getFirstRequest(), conn.getSessionId()))
                        throw new BleException((byte) 1);
                    conn.setBusy(false);
                    conn.resetTag1Buffer();
                    break;
                case 0: // optionally delete, then poll the next queued reply
                    // A zero length skips the deletion and only polls; a non-zero one, up to 200,
                    // is checked against the ciphertext length, clears the connection's queues and
                    // passes the id bytes to onBlobDeleted when a listener exists.
                    chunkLength = plain[1] & 0xff;
                    if (chunkLength > 0) {
                        if (chunkLength > 200)
                            throw new BleException((byte) 3);
                        checkAlignedLength(chunkLength + 2, encryptedLength);
                        conn.clearQueues();
                        byte[] deleted = new byte[chunkLength];
                        System.arraycopy(plain, 2, deleted, 0, chunkLength);
                        if (listener != null)
                            listener.onBlobDeleted(deleted, conn.getType(), conn.getSessionId());
                    }
                    reply = conn.pollNextApdu();
                    // An empty queue is reported through the status byte; write keeps the low
                    // eight bits, so -128 goes out as 0x80.
                    if (reply.length == 0)
                        sw1 = -128;
                    break;
                default: throw new BleException((byte) 3);
            }

            ByteArrayOutputStream sub = new ByteArrayOutputStream(2 + reply.length);
            sub.write(com);
            sub.write(reply.length);
            sub.write(reply);
            // pad to the cipher block size
            if ((reply.length + 2) % 16 != 0)
                for (int i = 0; i < ((16 - ((reply.length + 2) % 16)) + reply.length + 2) - reply.length - 2; i++)
                    sub.write((byte) 0);

            byte[] payload = sub.toByteArray();
            // sub always holds at least the two header bytes, so this branch always encrypts.
            if (sub.size() > 0)
                payload = handler.encryptMessage(payload);

            // Length byte counts command, status, ciphertext and the 8-byte MAC, so 16 bytes of
            // ciphertext give 26.
            out.write(payload.length + 2 + 8);
            out.write(9);
            out.write(sw1);
            out.write(payload);

            // The MAC is computed over the frame written so far, header included.
            byte[] mac = computeMac(handler, out);

            out.write(mac);
            return out.toByteArray();
        } catch (Exception e) {
            if (e instanceof BleException)
                errCode = ((BleException)e).getErrorCode();
            // Error frame is length 3, command 9, status and a trailing zero byte.
            out.write((byte)3);
            out.write(9);
            out.write(errCode);
            out.write(0);
            throw new BleException((byte) 9, errCode, out.toByteArray());
        }
    }

}
