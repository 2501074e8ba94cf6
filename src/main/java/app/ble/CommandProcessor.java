/*
 * Receives framed command bytes for each connection and checks the frame. It dispatches on the
 * command byte to one of thirteen handler objects and sends the handler's reply back through the
 * BleController. A frame is a length byte followed by that many bytes, with the command code in
 * the second byte. A BleException thrown during processing supplies the reply payload and moves
 * the connection state back. onData marks an answer as pending, and onFinish or onDisconnect clear
 * it, notifying the controller when the context reports it is finished.
 */
package app.ble;

import app.db.sync.DbEventListener;
import file.sync.FileObjectManager;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.securechannel.responses.AuthenticatedReadResponse;
import app.securechannel.responses.ChangeKeyResponse;
import app.securechannel.responses.CreateFile;
import app.securechannel.responses.GetChallenge;
import app.securechannel.responses.GetDataResponse;
import app.securechannel.responses.ReadBinaryResponse;
import app.securechannel.responses.ReadFile;
import app.securechannel.responses.ReadFileWithOffset;
import app.securechannel.responses.ReadRecord;
import app.securechannel.responses.VerifyChallengeResponse;
import app.securechannel.responses.WriteBinaryResponse;
import app.securechannel.responses.WriteFile;
import app.securechannel.responses.WriteRecordResponse;
import app.types.AddressingModeNative;
import app.types.CommInterface;

import java.util.UUID;

public class CommandProcessor {
  /**
   * processCommand itself only moves a connection to eLC_State_file_selected or eLC_State_ready,
   * and only when a command fails.
   */
  public enum State {
    eLC_State_ready,
    eLC_State_file_selected,
    eLC_State_challenged,
    eLC_State_file_rw_authenticated,
    eLC_State_file_ro_authenticated,
    eLC_State_file_wo_authenticated,
  }

  public enum KeyType {
    eLC_KeyType_Unknown,
    eLC_KeyType_RW,
    eLC_KeyType_RO,
    eLC_KeyType_WO,
  }


  /**
   * Receives each reply through sendData and a receive notification when a finished context's
   * pending answer is cleared.
   */
  private final BleController listener;

  /**
   * These three collaborators are handed on to the handlers, each handler taking a different
   * subset of them.
   */
  private final FileObjectManager cryptoContext;
  private final DbEventListener keyStore;
  private final ConnectionManager sessionRegistry;


  /**
   * One handler instance per command, created once and reused for every connection, so any state a
   * handler keeps is shared across connections.
   */
  private final CreateFile createFile;
  private final GetChallenge getChallenge;
  private final VerifyChallengeResponse verifyChallengeResponse;
  private final WriteFile writeFile;
  private final ReadFileWithOffset readFileWithOffset;
  private final ReadFile readFile;
  private final ReadRecord readRecord;
  private final GetDataResponse getDataResponse;
  private final AuthenticatedReadResponse authenticatedReadResponse;
  private final ReadBinaryResponse readBinaryResponse;
  private final ChangeKeyResponse changeKeyResponse;
  private final WriteBinaryResponse writeBinaryResponse;
  private final WriteRecordResponse writeRecordResponse;


  public CommandProcessor(BleController listener, FileObjectManager cryptoContext, DbEventListener keyStore, ConnectionManager sessionRegistry) {
    this.listener = listener;
    this.sessionRegistry = sessionRegistry;
    this.keyStore = keyStore;
    this.cryptoContext = cryptoContext;

    createFile = new CreateFile();
    getChallenge = new GetChallenge();
    verifyChallengeResponse = new VerifyChallengeResponse();
    writeFile = new WriteFile();
    readFileWithOffset = new ReadFileWithOffset();
    readFile = new ReadFile();
    readRecord = new ReadRecord();
    getDataResponse = new GetDataResponse();
    authenticatedReadResponse = new AuthenticatedReadResponse();
    readBinaryResponse = new ReadBinaryResponse();
    changeKeyResponse = new ChangeKeyResponse();
    writeBinaryResponse = new WriteBinaryResponse();
    writeRecordResponse = new WriteRecordResponse();
  }

  public void start() {
  }


  /**
   * Validates the frame, then returns the chosen handler's reply, the error frame for an unknown
   * code, or the payload of any BleException raised on the way.
   */
  private byte[] processCommand(ConnectionContext context, final byte[] input) {
    byte[] response;
    try {
      // A null frame, a frame shorter than two bytes and a length mismatch all throw BleException
      // with code 1, which the catch below handles like a handler failure.
      if (input == null) {
        throw new BleException((byte) 1);
      }

      if (input.length < 2) {
        throw new BleException((byte) 1);
      }

      // first byte holds the length of the remaining command bytes
      if (((input[0] & 0xFF) + 1) != input.length) {
        throw new BleException((byte) 1);
      }

      // For example, {0x02, 0xF0, 0x00} passes because 2 + 1 == 3 and selects command 0xF0, while
      // {0x05, 0xF0} is rejected because 5 + 1 != 2.
      byte command = (byte) (input[1] & 0xFF);
      switch (command) {
        // Java bytes are signed, so 0xF0 and 0xF1 must be cast to byte (-16 and -15) to match the
        // command value.
        case (byte) 0xF0:
          response = getChallenge.process(input, cryptoContext, sessionRegistry, context);
          break;
        case 1:
          response = createFile.process(input, sessionRegistry, keyStore, context);
          break;
        case (byte) 0xF1:
          response = verifyChallengeResponse.process(input, context);
          break;
        case 5:
          response = writeFile.process(input, keyStore, context);
          break;
        case 3:
          response = readFileWithOffset.process(input, cryptoContext, sessionRegistry, keyStore, context);
          break;
        case 7:
          response = readFile.process(input, cryptoContext, sessionRegistry, keyStore, context);
          break;
        case 10:
          response = readRecord.process(input, cryptoContext, sessionRegistry, context);
          break;
        case 2:
          response = getDataResponse.process(input, cryptoContext, sessionRegistry, context);
          break;
        case 6:
          response = authenticatedReadResponse.process(input, cryptoContext, sessionRegistry, context);
          break;
        case 11:
          response = readBinaryResponse.process(input, cryptoContext, sessionRegistry, context);
          break;
        case 9:
          response = changeKeyResponse.process(input, keyStore, context);
          break;
        case 4:
          response = writeBinaryResponse.process(input, cryptoContext, sessionRegistry, keyStore, context);
          break;
        case 8:
          response = writeRecordResponse.process(input, cryptoContext, sessionRegistry, keyStore, context);
          break;
        default:
          // Unknown codes get an error frame instead of an exception, so the connection state is
          // left unchanged.
          response = errorResponse(input);
          break;
      }
    } catch (BleException bleEx) {
      // Extra code -15 keeps the connection at file-selected, so the selected file survives that
      // failure; any other failure drops back to ready.
      if (bleEx.getExtraCode() == -15) {
        context.setState(State.eLC_State_file_selected);
      } else {
        context.setState(State.eLC_State_ready);
      }
      response = bleEx.getPayload();
    }

    return response;
  }

  /**
   * Builds a reply in the same framing, with length byte 2, the echoed command and status 5;
   * unknown command 0x20 gives {0x02, 0x20, 0x05}. It reads input[1], which the length checks
   * guarantee exists.
   */
  private byte[] errorResponse(final byte[] input) {
    byte[] response = new byte[3];
    response[0] = (byte) 2;
    response[1] = input[1];
    response[2] = (byte) 5;

    return response;
  }

  /**
   * Ignores data for a comm with no registered context. Otherwise it records the session, ticket
   * number and addressing mode on the context before processing, so the handlers see them.
   */
  public void onData(long id, AddressingModeNative mode, CommInterface comm, UUID sessionId, byte[] input) {
    ConnectionContext context = sessionRegistry.getContext(comm);
    if (context != null) {
      context.setSessionId(sessionId);
      context.setTicketNumber(id);
      context.setStatus(mode);

      // The pending flag stays set until onFinish or a matching onDisconnect clears it.
      context.setPendingAnswer(true);

      byte[] response = processCommand(context, input);
      context.handleFlag(true);

      // A reply is sent for every frame, including rejected ones, carrying the same id, mode and
      // session it arrived with.
      listener.sendData(comm, id, mode, sessionId, response);
    }
  }

  /**
   * Reverses the flags set in onData, then reports the stored ticket and mode to the controller
   * once if the context is marked finished, resetting that mark so the report is not repeated.
   */
  public void onFinish(long id, AddressingModeNative mode, CommInterface comm, UUID sessionId, byte[] reason) {
    ConnectionContext context = sessionRegistry.getContext(comm);
    if (context != null) {
      context.handleFlag(false);
      context.setPendingAnswer(false);
      if (context.getFinished()) {
        listener.receive(context.getTicketNumber(), context.getStatus(), comm);
        context.setFinished(false);
      }
    }
  }

  /**
   * Only whether a context exists for comm is checked; id, mode and sessionId are not used.
   */
  public boolean isActive(long id, AddressingModeNative mode, CommInterface comm, UUID sessionId) {
    return sessionRegistry.getContext(comm) != null;
  }

  /**
   * A disconnect without a session id, or for a comm with no context, is ignored.
   */
  public void onDisconnect(CommInterface comm, UUID sessionId) {
    if (sessionId == null) {
      return;
    }

    ConnectionContext context = sessionRegistry.getContext(comm);
    if (context == null) {
      return;
    }

    // Only a disconnect from the session that last sent data on this context clears it, so a stale
    // session cannot clear a newer session's pending answer.
    if (context.getSessionId().equals(sessionId)) {
      context.setPendingAnswer(false);
      if (context.getFinished()) {
        listener.receive(context.getTicketNumber(), context.getStatus(), comm);
        context.setFinished(false);
      }
    }
  }
}
