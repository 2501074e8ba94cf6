/*
 * Delivers events from the core reader to application listeners. Each notify method first checks
 * its own listener list and returns at once if it is empty. Where needed, it converts app-side
 * config values into SDK model types through the private mapping methods, then submits one task
 * per listener to a shared cached thread pool. The add methods reject null and duplicate listeners
 * and cap each list, and removeListener takes one object out of every list. Most dispatch is
 * fire-and-forget, but the two command notifications block until each listener has returned before
 * moving on to the next.
 */
package app.listeners;

import telmerex.sdk.api.listener.ActivationListener;
import telmerex.sdk.api.listener.ByteDataListener;
import telmerex.sdk.api.listener.DataListener;
import telmerex.sdk.api.listener.EventListener;
import telmerex.sdk.api.listener.FileEventListener;
import telmerex.sdk.api.listener.FileOperationListener;
import telmerex.sdk.api.listener.LegacyDataListener;
import telmerex.sdk.api.listener.LegacyFileListener;
import telmerex.sdk.api.listener.ResetListener;
import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.FileKeyMode;
import telmerex.sdk.api.model.FileMarker;
import telmerex.sdk.api.model.HardwareState;
import telmerex.sdk.api.model.IdType;
import telmerex.sdk.api.model.OperationResult;
import telmerex.sdk.api.model.Transport;
import app.config.AddressingMode;
import app.config.ConnectionType;
import app.config.HwStatus;
import app.common.error.CoreInterface;
import app.plugin.message.SdkStatus;
import app.plugin.request.SdkFile;
import app.plugin.request.SubFile;
import app.status.CardInfoFactory;
import app.status.ErrorUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dispatches core callbacks to the registered listeners on a thread pool.
 */
public class CallbackDispatcher {

	/**
	 * Used only by the card notifications that call listCards, so listeners receive the reader's
	 * own card instance rather than the caller's argument.
	 */
	private CoreInterface reader;

	/**
	 * Notified of file added, removed, synced, locked and unlocked; entries are dispatched as
	 * FileOperationListener where they implement it, otherwise as LegacyFileListener, except in
	 * the lock and unlock paths, which cast to FileOperationListener only.
	 */
	private LinkedList<EventListener> sessionListeners;
	/**
	 * Notified of data, key-mode, command and tag-lost events; entries are dispatched as
	 * DataListener where they implement it, otherwise as LegacyDataListener.
	 */
	private LinkedList<EventListener> tagListeners;
	/**
	 * Receives the OperationResult built from registration, unregistration and registration-change
	 * statuses.
	 */
	private LinkedList<ActivationListener> registrationListeners;
	/**
	 * Receives file sent and received events and hardware state changes.
	 */
	private LinkedList<FileEventListener> transactionListeners;
	/**
	 * Receives the synchronize result and the reset-done signal.
	 */
	private LinkedList<ResetListener> clientListeners;
	/**
	 * Read only by sendNfcData, which reports false while this list is empty.
	 */
	private LinkedList<ByteDataListener> nfcListeners;

	/**
	 * A cached pool creates threads on demand, so tasks for different listeners may run
	 * concurrently and finish in any order, always off the caller's thread.
	 */
	private ExecutorService executor;

	/**
	 * All lists start empty, so every notify method does nothing until matching listeners are
	 * added.
	 */
	public CallbackDispatcher(CoreInterface reader) {
		this.reader = reader;
		this.sessionListeners = new LinkedList<>();
		this.tagListeners = new LinkedList<>();
		this.registrationListeners = new LinkedList<>();
		this.transactionListeners = new LinkedList<>();
		this.clientListeners = new LinkedList<>();
		this.nfcListeners = new LinkedList<>();
		this.executor = Executors.newCachedThreadPool();
	}

	/**
	 * Only PLAIN and ENCRYPTED_MACED_FILE_KEYS have SDK counterparts; any other mode yields null,
	 * which callers pass to listeners unchanged.
	 */
	private FileKeyMode toKeyMode(app.config.FileKeyMode mode) {
		switch (mode) {
			case PLAIN:
				return FileKeyMode.PLAIN;
			case ENCRYPTED_MACED_FILE_KEYS:
				return FileKeyMode.ENCRYPTED_MACED_FILE_KEYS;
			default:
				return null;
		}
	}

	/**
	 * Only ProjectIdMode yields LC_PROJECT_ID; every other addressing mode falls back to
	 * LC_MOBILE_APP_ID.
	 */
	private IdType toLcMode(AddressingMode addressingMode) {
		switch (addressingMode) {
			case ProjectIdMode:
				return IdType.LC_PROJECT_ID;
			case MobileAppIdMode:
				return IdType.LC_MOBILE_APP_ID;
			default:
				return IdType.LC_MOBILE_APP_ID;
		}
	}

	/**
	 * BLE maps to BLE and HCE to NFC_HCE; anything else becomes null and is forwarded as is.
	 * Switching on a null enum throws NullPointerException, so connectionType must be non-null.
	 */
	private Transport toTransportType(ConnectionType connectionType) {
		switch (connectionType) {
			case BLE:
				return Transport.BLE;
			case HCE:
				return Transport.NFC_HCE;
			default:
				return null;
		}
	}

	/**
	 * Each known status maps one to one, and unmatched values become HardwareState.UNKNOWN rather
	 * than null.
	 */
	private HardwareState toHardwareState(HwStatus hwStatus) {
		switch (hwStatus) {
			case NOT_HW_ENABLED:
				return HardwareState.NOT_HARDWARE_ENABLED;
			case HW_ENABLED:
				return HardwareState.HARDWARE_ENABLED;
			case NOT_SUPPORTED:
				return HardwareState.NOT_SUPPORTED;
			case ACTIVATED:
				return HardwareState.ACTIVATED;
			case DEACTIVATED:
				return HardwareState.DEACTIVATED;
			default:
				return HardwareState.UNKNOWN;
		}
	}

	/**
	 * Null and duplicate listeners are ignored, with duplicates detected by equals via contains.
	 */
	public void addSessionListener(EventListener listener) {
		if (listener == null) {
			return;
		}

		if (this.sessionListeners.contains(listener)) {
			return;
		}

		// once the list holds more than 50 listeners, the oldest one is dropped
		if (this.sessionListeners.size() > 50) {
			// remove() drops the head, which is the earliest added entry. For example, with 51
			// entries the head goes, the size falls to 50, and the add brings it back to 51, so
			// the list never exceeds 51.
			this.sessionListeners.remove();
		}

		this.sessionListeners.add(listener);
	}

	/**
	 * Follows the same null, duplicate and size rules as addSessionListener.
	 */
	public void addTagListener(EventListener listener) {
		if (listener == null) {
			return;
		}

		if (this.tagListeners.contains(listener)) {
			return;
		}

		if (this.tagListeners.size() > 50) {
			this.tagListeners.remove();
		}

		this.tagListeners.add(listener);
	}

	/**
	 * An OK status is reported as OK and anything else as SYNCHRONIZE_FAILED; ErrorUtils also
	 * receives the original status to build the result.
	 */
	public void notifySynchronized(SdkStatus sdkStatus) {
		if (this.clientListeners.isEmpty()) {
			return;
		}

		OperationResult result = ErrorUtils
				.toOperationResult((sdkStatus.isOk())
						? telmerex.sdk.api.model.SdkStatus.OK
						: telmerex.sdk.api.model.SdkStatus.SYNCHRONIZE_FAILED,
						sdkStatus);

		try {
			final OperationResult resultCopy = result;
			for (final ResetListener listener : this.clientListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onResult(resultCopy);
						return null;
					}
				};

				// submit returns immediately, and an exception thrown by a listener is kept in the
				// discarded Future, so it never reaches the catch below.
				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A failed status is reported as UNREGISTER_FAILED, and the result is delivered through
	 * onActivated.
	 */
	public void notifyUnregistered(SdkStatus sdkStatus) {
		if (this.registrationListeners.isEmpty()) {
			return;
		}

		OperationResult result = ErrorUtils
				.toOperationResult((sdkStatus.isOk())
						? telmerex.sdk.api.model.SdkStatus.OK
						: telmerex.sdk.api.model.SdkStatus.UNREGISTER_FAILED,
						sdkStatus);

		try {
			final OperationResult resultCopy = result;
			for (final ActivationListener listener : this.registrationListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onActivated(resultCopy);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	public void onReset() {

	}

	/**
	 * Unlike the other tag notifications, this one has no LegacyDataListener branch; the cast to
	 * DataListener is made on the calling thread before each submit.
	 */
	public void notifyTagLost(final int errorCode, ConnectionType connectionType) {
		if (this.tagListeners.isEmpty()) {
			return;
		}

		Transport transport = toTransportType(connectionType);

		try {
			final Transport transportCopy = transport;
			for (final EventListener listener : this.tagListeners) {
				DataListener dataListener = (DataListener)listener;
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						dataListener.onErrorCode(errorCode, transportCopy);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Always reports IdType.LC_MOBILE_APP_ID, whatever addressing mode is configured.
	 */
	public void notifyMobileAppCommand(final long sessionId, final int cmdResponseStatus,
									   ConnectionType connectionType) {
		if (this.tagListeners.isEmpty()) {
			return;
		}

		final Transport transport = toTransportType(connectionType);
		// get() rethrows a listener's exception wrapped in ExecutionException, so it lands in the
		// catch below and the loop stops at that listener.
		try {
			for (final EventListener listener : this.tagListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						// The instanceof test picks the current interface; any other entry is
						// treated as LegacyDataListener.
						if (listener instanceof DataListener) {
							((DataListener)listener).onSessionEvent(sessionId, IdType.LC_MOBILE_APP_ID, cmdResponseStatus, transport);
						} else {
							((LegacyDataListener)listener).onSessionEvent(sessionId, IdType.LC_MOBILE_APP_ID, cmdResponseStatus, transport);
						}

						return null;
					}
				};

				// waits for each listener before moving on to the next one
				this.executor.submit(task).get();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The id type comes from toLcMode. For example, ProjectIdMode sends LC_PROJECT_ID, and any
	 * other mode sends LC_MOBILE_APP_ID, through onFileSent.
	 */
	public void notifyEventWithLcMode(final long sessionId, AddressingMode addressingMode, ConnectionType connectionType) {
		if (this.transactionListeners.isEmpty()) {
			return;
		}

		final IdType idType = toLcMode(addressingMode);
		final Transport transport = toTransportType(connectionType);
		try {
			for (final FileEventListener listener : this.transactionListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onFileSent(sessionId, idType, transport);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends only the key mode and transport through onDataReceived, with no payload; an unmapped
	 * key mode reaches listeners as null.
	 */
	public void notifyKeyModeChanged(app.config.FileKeyMode keyMode, ConnectionType connectionType) {
		if (this.tagListeners.isEmpty()) {
			return;
		}

		final Transport transport = toTransportType(connectionType);
		final FileKeyMode fileKeyMode = toKeyMode(keyMode);
		try {
			for (final EventListener listener : this.tagListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						if (listener instanceof DataListener) {
							((DataListener)listener).onDataReceived(fileKeyMode, transport);
						} else {
							((LegacyDataListener)listener).onDataReceived(fileKeyMode, transport);
						}

						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * For example, HW_ENABLED reaches transaction listeners as HardwareState.HARDWARE_ENABLED
	 * through onHardwareState.
	 */
	public void notifyHardwareStateChanged(ConnectionType connectionType, HwStatus hwStatus) {
		if (this.transactionListeners.isEmpty()) {
			return;
		}

		final Transport transport = toTransportType(connectionType);
		final HardwareState hardwareState = toHardwareState(hwStatus);
		try {
			for (final FileEventListener listener : this.transactionListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onHardwareState(transport, hardwareState);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Converts the card it is given directly, without looking it up in the reader, and reports it
	 * through onFileRemoved. A failure during conversion is caught, and nothing is sent.
	 */
	public void notifyCardDetected(SdkFile oldCardInfo) {
		if (this.sessionListeners.isEmpty()) {
			return;
		}

		try {
			final FileInfo fileInfo = CardInfoFactory.toFileInfo(oldCardInfo);
			for (final EventListener listener : this.sessionListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						if (listener instanceof FileOperationListener) {
							((FileOperationListener) listener).onFileRemoved(fileInfo);
						} else {
							((LegacyFileListener) listener).onFileRemoved(fileInfo);
						}

						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * indexOf matches by equals, and the matching element from the reader's list is converted, not
	 * the argument. If the reader no longer lists the card, nothing is sent; otherwise listeners
	 * get onFileAdded.
	 */
	public void notifyCardChanged(final SdkFile card, ConnectionType connectionType, long tickMsFromBoot, long unixTimestampMs) {
		if (this.sessionListeners.isEmpty()) {
			return;
		}

		try {
			final List<SdkFile> cards = this.reader.listCards();
			int indexOfCard = cards.indexOf(card);
			if (indexOfCard == -1) {
				return;
			}

			final FileInfo fileInfo
					= CardInfoFactory.toFileInfo(cards.get(indexOfCard));
			final Transport transport = toTransportType(connectionType);

			for (final EventListener listener : this.sessionListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						if (listener instanceof FileOperationListener) {
							((FileOperationListener) listener).onFileAdded(fileInfo, transport);
						} else {
							((LegacyFileListener) listener).onFileAdded(fileInfo, transport);
						}

						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns silently if the card is not listed, or if either conversion yields null. It then
	 * reports onFileUnlocked with the marker built from the sub-file event.
	 */
	public void notifyCardEvent(SubFile oldCardEvent, SdkFile card, ConnectionType connectionType,
								long tickMsFromBoot, long unixTimestampMs) {
		if (this.sessionListeners.isEmpty()) {
			return;
		}

		try {
			final List<SdkFile> cards = this.reader.listCards();
			int indexOfCard = cards.indexOf(card);
			if (indexOfCard == -1) {
				return;
			}

			final FileInfo fileInfo = CardInfoFactory.toFileInfo(cards.get(indexOfCard));
			if (fileInfo == null) {
				return;
			}

			final FileMarker fileMarker = CardInfoFactory.toSubFile(oldCardEvent);
			if (fileMarker == null) {
				return;
			}

			final Transport transport = toTransportType(connectionType);
			for (final EventListener listener : this.sessionListeners) {
				// The cast to FileOperationListener is made on the calling thread before the task
				// is submitted.
				FileOperationListener fileListener = (FileOperationListener) listener;
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						fileListener.onFileUnlocked(fileMarker, fileInfo, transport);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A failed status is reported as REGISTRATION_FAILED, and the result is delivered through
	 * onDeactivated.
	 */
	public void notifyRegistered(SdkStatus sdkStatus) {
		if (this.registrationListeners.isEmpty()) {
			return;
		}

		OperationResult result = ErrorUtils
				.toOperationResult((sdkStatus.isOk())
						? telmerex.sdk.api.model.SdkStatus.OK
						: telmerex.sdk.api.model.SdkStatus.REGISTRATION_FAILED,
						sdkStatus);

		try {
			final OperationResult resultCopy = result;
			for (final ActivationListener listener : this.registrationListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onDeactivated(resultCopy);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The same byte array is handed to every listener without a copy here, so a listener that
	 * changes it affects the others and the caller.
	 */
	public void notifyDataReceived(final byte[] data, app.config.FileKeyMode keyMode,
								   ConnectionType connectionType) {
		if (this.tagListeners.isEmpty()) {
			return;
		}

		final Transport transport = toTransportType(connectionType);
		final FileKeyMode fileKeyMode = toKeyMode(keyMode);
		try {
			for (final EventListener listener : this.tagListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						if (listener instanceof DataListener) {
							((DataListener)listener).onBytesReceived(data, fileKeyMode, transport);
						} else {
							((LegacyDataListener)listener).onBytesReceived(data, fileKeyMode, transport);
						}

						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The return value tells only whether at least one listener was present; it is true even if a
	 * submit fails and the catch swallows the exception.
	 */
	public boolean sendNfcData(final byte[] bytes, ConnectionType connectionType) {
		if (this.nfcListeners.isEmpty()) {
			return false;
		}

		final Transport transport = toTransportType(connectionType);
		try {
			for (final ByteDataListener listener : this.nfcListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onBytesReceived(bytes, transport);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * Signals onResetDone to every client listener with no payload.
	 */
	public void notifyClientsStopped() {
		if (this.clientListeners.isEmpty()) {
			return;
		}

		try {
			for (final ResetListener listener : this.clientListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onResetDone();
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors notifyMobileAppCommand but reports IdType.LC_PROJECT_ID. It also blocks on each
	 * listener in turn, and a listener's exception stops the loop.
	 */
	public void notifyProjectCommand(final long sessionId, final int cmdResponseStatus,
									 ConnectionType connectionType) {
		if (this.tagListeners.isEmpty()) {
			return;
		}

		final Transport transport = toTransportType(connectionType);
		try {
			for (final EventListener listener : this.tagListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						if (listener instanceof DataListener) {
							((DataListener)listener).onSessionEvent(sessionId, IdType.LC_PROJECT_ID, cmdResponseStatus, transport);
						} else {
							((LegacyDataListener)listener).onSessionEvent(sessionId, IdType.LC_PROJECT_ID, cmdResponseStatus, transport);
						}

						return null;
					}
				};

				// waits for each listener before moving on to the next one
				this.executor.submit(task).get();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resolves the id type the same way as notifyEventWithLcMode but reports through
	 * onFileReceived.
	 */
	public void notifyTransactionEvent(final long sessionId, AddressingMode addressingMode, ConnectionType connectionType) {
		if (this.transactionListeners.isEmpty()) {
			return;
		}

		final IdType idType = toLcMode(addressingMode);
		final Transport transport = toTransportType(connectionType);
		try {
			for (final FileEventListener listener : this.transactionListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onFileReceived(sessionId, idType, transport);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each list is checked separately because one object may be registered in several of them. The
	 * add methods reject duplicates, so remove takes out the single equal entry.
	 */
	public void removeListener(EventListener listener) {
		if (this.sessionListeners.contains(listener)) {
			this.sessionListeners.remove(listener);
		}
		if (this.tagListeners.contains(listener)) {
			this.tagListeners.remove(listener);
		}
		if (this.registrationListeners.contains(listener)) {
			this.registrationListeners.remove(listener);
		}
		if (this.transactionListeners.contains(listener)) {
			this.transactionListeners.remove(listener);
		}
		if (this.clientListeners.contains(listener)) {
			this.clientListeners.remove(listener);
		}
		if (this.nfcListeners.contains(listener)) {
			this.nfcListeners.remove(listener);
		}
	}

	/**
	 * Follows the same null, duplicate and size rules as addSessionListener, applied to the
	 * transaction list.
	 */
	public void addTransactionListener(FileEventListener listener) {
		if (listener == null) {
			return;
		}

		if (this.transactionListeners.contains(listener)) {
			return;
		}

		if (this.transactionListeners.size() > 50) {
			this.transactionListeners.remove();
		}

		this.transactionListeners.add(listener);
	}

	/**
	 * Follows the same null, duplicate and size rules as addSessionListener, applied to the
	 * registration list.
	 */
	public void addRegistrationListener(ActivationListener listener) {
		if (listener == null) {
			return;
		}

		if (this.registrationListeners.contains(listener)) {
			return;
		}

		if (this.registrationListeners.size() > 50) {
			this.registrationListeners.remove();
		}

		this.registrationListeners.add(listener);
	}

	/**
	 * Follows the same null, duplicate and size rules as addSessionListener, applied to the client
	 * list.
	 */
	public void addClientListener(ResetListener listener) {
		if (listener == null) {
			return;
		}

		if (this.clientListeners.contains(listener)) {
			return;
		}

		if (this.clientListeners.size() > 50) {
			this.clientListeners.remove();
		}

		this.clientListeners.add(listener);
	}

	/**
	 * Resolves the card through the reader as notifyCardChanged does, then reports onFileSynced.
	 * Unlike the lock and unlock paths, it does not stop when the conversion returns null.
	 */
	public void notifyCardUpdated(final SdkFile card, ConnectionType connectionType, long tickMsFromBoot, long unixTimestampMs) {
		if (this.sessionListeners.isEmpty()) {
			return;
		}

		try {
			final List<SdkFile> cards = this.reader.listCards();
			int indexOfCard = cards.indexOf(card);
			if (indexOfCard == -1) {
				return;
			}

			final FileInfo fileInfo = CardInfoFactory
					.toFileInfo(cards.get(indexOfCard));
			final Transport transport = toTransportType(connectionType);
			for (final EventListener listener : this.sessionListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						if (listener instanceof FileOperationListener) {
							((FileOperationListener) listener).onFileSynced(fileInfo, transport);
						} else {
							((LegacyFileListener) listener).onFileSynced(fileInfo, transport);
						}

						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Performs the same lookup and null checks as notifyCardEvent, then reports onFileLocked
	 * instead of onFileUnlocked.
	 */
	public void notifyCardStateChanged(SubFile oldCardEvent, SdkFile card, ConnectionType connectionType,
									   long tickMsFromBoot, long unixTimestampMs) {
		if (this.sessionListeners.isEmpty()) {
			return;
		}

		try {
			final List<SdkFile> cards = this.reader.listCards();
			int indexOfCard = cards.indexOf(card);
			if (indexOfCard == -1) {
				return;
			}

			final FileInfo fileInfo = CardInfoFactory.toFileInfo(cards.get(indexOfCard));
			if (fileInfo == null) {
				return;
			}

			final FileMarker fileMarker = CardInfoFactory.toSubFile(oldCardEvent);
			if (fileMarker == null) {
				return;
			}

			final Transport transport = toTransportType(connectionType);
			for (final EventListener listener : this.sessionListeners) {
				FileOperationListener fileListener = (FileOperationListener) listener;
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						fileListener.onFileLocked(fileMarker, fileInfo, transport);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A failed status is reported as REGISTRATION_FAILED, the same as notifyRegistered, but the
	 * result is delivered through onActivationFailed.
	 */
	public void notifyRegistrationChanged(SdkStatus sdkStatus) {
		if (this.registrationListeners.isEmpty()) {
			return;
		}

		OperationResult result = ErrorUtils
				.toOperationResult((sdkStatus.isOk())
						? telmerex.sdk.api.model.SdkStatus.OK
						: telmerex.sdk.api.model.SdkStatus.REGISTRATION_FAILED,
						sdkStatus);

		try {
			final OperationResult resultCopy = result;
			for (final ActivationListener listener : this.registrationListeners) {
				Callable<Void> task = new Callable<Void>(){
					@Override
					public Void call() {
						listener.onActivationFailed(resultCopy);
						return null;
					}
				};

				this.executor.submit(task);
			}
		} catch (Exception e) {
		}
	}

}
