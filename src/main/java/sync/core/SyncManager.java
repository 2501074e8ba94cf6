package sync.core;

import android.os.Handler;
import android.os.Looper;

import app.plugin.message.FileIdException;
import app.plugin.message.SdkStatus;
import app.plugin.message.SdkStatusError;
import app.plugin.message.StatusReason;
import hce.exchange.store.EntryStore;
import hce.exchange.store.JsonStateStore;
import hce.exchange.store.JsonTransformer;
import telmerex.mobile.sdk.core.MobileSdkClient;
import telmerex.sdk.network.ApiClient;
import telmerex.sdk.network.ApiUtils;
import telmerex.sdk.network.Result;
import telmerex.sdk.network.ApiException;
import sdk.listener.StateStore;
import sdk.callback.Callback;
import app.record.CardRecord;
import sdk.error.ErrorCode;
import app.record.RecordRequest;
import sync.state.SyncState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronization logic
 */
public class SyncManager implements Callback {

	/*
	 * Each entry represents one retry delay, first start with a delay of 0.5s
	 */
	private static final long[] RETRY_DELAYS_MS = {500, 1000, 2000, 4000, 8000, 10000, 10000, 10000};

	private Handler handler;
	private MobileSdkClient storage;
	private ApiClient transport;
	/**
	 * Receives every busy and final status of a cycle.
	 */
	private StateStore listener;
	private JsonTransformer contentProcessor;
	private EntryStore fileStore;
	private JsonStateStore seHandler;
	private String instanceId;

	// states flags
	private boolean forceSync;
	/**
	 * Gives at most 3 paused retries, so only the first three RETRY_DELAYS_MS entries are ever
	 * read.
	 */
	private int maxRetries = 3;
	private int retryCount = 0;
	private boolean pendingSync = false;


	public SyncManager(MobileSdkClient storage, ApiClient transport, StateStore listener,
			   JsonTransformer contentProcessor, EntryStore fileStore, JsonStateStore seHandler) {
		this.storage = storage;
		this.transport = transport;
		this.listener = listener;
		this.contentProcessor = contentProcessor;
		this.fileStore = fileStore;
		this.seHandler = seHandler;
		// Retries are posted to the main looper, so synchronize(null) runs again on the main
		// thread after the delay.
		handler = new Handler(Looper.getMainLooper());
	}


	/**
	 * Reset SE (e.g. after successful synchronization)
	 *
	 * @throws ApiException
	 */
	private void resetSe() throws ApiException {
		try {
			seHandler.close();
		}
		catch (SdkStatusError e) {
			// no valid result from SE handler
			throw ApiUtils.wrapError(e);
		}
	}


	/**
	 * Signal to request a reset of the SE, e.g. upon a successful request / response
	 */
	private void setPendingSync(boolean value) {
		this.pendingSync = value;
	}


	/**
	 * Internal helper which performs a complete round of synchronization
	 * (including initial start)
	 *
	 * @param seOpVal SE result values
	 * @throws ApiException
	 */
	private void synchronize(JSONArray seOpVal) throws ApiException {
		// prepare data for request
		List<CardRecord> fileInfos = loadFileInfos();
		prepareSe();
		JSONArray seOps = collectSeOperations();

		// signal that SE handler has pending operations
		if(seOps.length() > 0) {
			this.setPendingSync(true);
		}

		JSONObject requestData = buildRequest(this.instanceId, this.forceSync, fileInfos, seOpVal, seOps);
		// Asynchronous; the reply comes back through handleResponse with this object as the
		// callback.
		transport.post("synchronize", requestData, this);
	}


	/**
	 * Get pending SE operations which can be requested by the backend
	 *
	 * @return JSON array of (encoded) SE operations
	 * @throws ApiException
	 */
	private JSONArray collectSeOperations() throws ApiException {
		JSONArray seOps;

		try {
			seOps = seHandler.loadJson();
		}
		catch (SdkStatusError e) {
			// no valid result from SE handler
			throw ApiUtils.wrapError(e);
		}

		return seOps;
	}


	/**
	 * Signal SE helper to prepare itself for backend requests
	 *
	 * @throws ApiException
	 */
	private void prepareSe() throws ApiException {
		try {
			seHandler.open();
		}
		catch (SdkStatusError e) {
			// no valid result from SE handler
			throw ApiUtils.wrapError(e);
		}
	}


	/**
	 * Helper which handles a busy response with pausing the requests respecting the retry counts / delays
	 */
	private void scheduleRetry() {
		// stop repeat when retryCount is exceeded
		if(this.retryCount >= this.maxRetries) {
			retryCount = 0;
			// An empty status reports the end of the cycle, so running out of retries looks like a
			// finished sync.
			this.listener.onStatus(new SdkStatus());
		}
		else {
			this.listener.onBusy();

			// paused request
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// Passing null sends no SE results on the retry; an ApiException raised
						// here ends the cycle with its status.
						synchronize(null);
					}
					catch(ApiException ex) {
						listener.onStatus(ex.getStatus());
					}
				}
			}, RETRY_DELAYS_MS[retryCount]);
		}
	}


	/**
	 * Parse the file entries to process them
	 *
	 * @param files list of entries as JSONArray
	 * @return list of file entries
	 * @throws ApiException when parsing the files after the request fails
	 */
	List<RecordRequest> parseFileEntries(JSONArray files) throws ApiException {
		List<RecordRequest> result = new ArrayList<>();

		try {
			// Any bad entry aborts the whole parse, and no partial list is returned.
			for (int i = 0; i < files.length(); i++) {
				JSONObject info = files.getJSONObject(i);
				RecordRequest ci = RecordRequest.fromJson(info);
				result.add(ci);
			}
		}
		catch (FileIdException | JSONException e) {
			throw ApiUtils.fromThrowable(e);
		}
		return result;
	}


	/**
	 * Create the backend request fitting to the given data
	 *
	 * @param instanceId instance id to match
	 * @param forced apply force flag
	 * @param fileInfos file infos to use
	 * @param seOpVals se operations
	 * @param seOps LC messages
	 * @return backend request
	 */
	JSONObject buildRequest(String instanceId, boolean forced, List<CardRecord> fileInfos, JSONArray seOpVals, JSONArray seOps) {
		JSONObject requestData = new JSONObject();

		try {
			// add syncContent
			JSONObject syncContent = new JSONObject();
			JSONArray fileInfosAsJson = new JSONArray();
			// "fileInfos" is left out when the list is empty, not sent as an empty array.
			if(fileInfos != null && fileInfos.size() > 0) {
				for(CardRecord fi : fileInfos) {
					fileInfosAsJson.put(CardRecord.toJson(fi));
				}

				syncContent.put("fileInfos", fileInfosAsJson);
			}
			syncContent.put("forceSync", forced);
			requestData.put("syncContent", syncContent);
			requestData.put("mobileAppInstanceId", instanceId);

			// add seOperations
			requestData.put("seOperations", seOpVals);

			// add LC
			if(seOps != null && seOps.length() > 0) {
				requestData.put("lcMessages", seOps);
			}
		}
		catch(FileIdException | JSONException e) {
		}

		return requestData;
	}


	/**
	 * Start a new cycle of synchronization
	 *
	 * @param forced force flag for the first request
	 * @throws ApiException
	 */
	public void start(String instanceId, boolean forced) throws ApiException {
		// init notification flags
		this.instanceId = instanceId;
		this.forceSync = forced;
		// Each new cycle starts with the full set of retries.
		this.retryCount = 0;

		// start synchronization
		synchronize(null);
	}


	/**
	 * Internal helper which applies the given file entries and triggers
	 * a report operation in case of an error
	 *
	 * @param files file entries to store
	 * @throws ApiException
	 */
	void applyFileEntries(List<RecordRequest> files) throws ApiException {
		// insert file entries
		for(RecordRequest fi : files) {
			try {
				fileStore.putEntry(fi);
			}
			catch (SdkStatusError e) {
				// fatal error happened, try to report status
				SdkStatus providerStatus = e.getStatus();

				// only report for mobile store related error codes
				if (providerStatus.getStatus() == SdkStatus.ErrorCode.CORE_ERROR) {
					storage.reportOperationResult(this.instanceId, e);
				}

				// throw new exception based on the provider error status
				throw new ApiException(providerStatus);
			}
		}
	}


	/**
	 * Load all file infos, on error empty list is returned
	 *
	 * @return list of file infos
	 */
	List<CardRecord> loadFileInfos() {
		List<CardRecord> fileInfos;

		try {
			fileInfos = this.fileStore.getEntries();
		}
		catch (SdkStatusError e) {
			// error when getting file infos, create empty list
			fileInfos = new ArrayList<>();
		}

		return fileInfos;
	}


	/**
	 * Extract SE operation values as response
	 *
	 * @param seOps SE operations from the backend
	 * @throws ApiException
	 */
	JSONArray processSeOperations(JSONArray seOps) throws ApiException {
		JSONArray seOpVal;

		try {
			seOpVal = this.contentProcessor.transform(seOps);
		}
		catch (SdkStatusError e) {
			// no valid result from SE processor
			throw ApiUtils.wrapError(e);
		}

		return seOpVal;
	}


	@Override
	public void onResult(Result<JSONObject> response) {
		// don't force next call
		this.forceSync = false;

		try {
			JSONObject data = ApiUtils.unwrapResult(response);

			// signal the current request is from now on not valid anymore
			if (this.consumePendingSync()) {
				// reset the se
				this.resetSe();
			}

			SyncState operation;
			JSONArray seOps = null;
			JSONArray lc = null;
			boolean hasSeOperations;
			List<RecordRequest> fileEntries = new ArrayList<>();

			// extract content
			try {
				// get operation state
				operation = SyncState.valueOf(data.getString("operation"));

				// extract se operations
				seOps = data.optJSONArray("seOperations");
				hasSeOperations = (seOps != null && seOps.length() > 0);

				// extract store operations
				JSONArray ops = data.optJSONArray("files");
				if (ops != null) {
					fileEntries = parseFileEntries(ops);
				}
			}
			catch(IllegalArgumentException e) {
				// invalid sync operation in response
				StatusReason reason = new StatusReason(ErrorCode.UNKNOWN_OPERATION.getCode(), "unknown operation in response");
				SdkStatus status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR, reason);

				throw new ApiException(status);
			}
			catch(JSONException e) {
				// invalid response
				StatusReason reason = new StatusReason(ErrorCode.INVALID_RESPONSE.getCode(), "invalid sync content");
				SdkStatus status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR, reason);

				throw new ApiException(status);
			}

			// apply file entries
			this.applyFileEntries(fileEntries);

			// process SE operations
			if (hasSeOperations) {
				lc = this.processSeOperations(seOps);
			}

			// process response
			switch (operation) {
				case NOP: {
					// backend waits for a request or no requests can be processed until the operation is retried
					// wait between 500ms and 10s for the next chunk of data
					this.scheduleRetry();
					// Incremented after scheduling: three NOPs use 500, 1000 and 2000 ms, and the
					// fourth ends the cycle.
					this.retryCount += 1;
					break;
				}
				case SYNCHRONIZE_META:
				case MORE_AVAILABLE: {
					// reset retry count
					// next call triggered by backend
					this.retryCount = 0;
					// lc holds the transformed SE results, or null when the response had no SE
					// operations.
					this.synchronize(lc);
					break;
				}
				case DONE: {
					// nothing to be done, report sync DONE
					this.listener.onStatus(new SdkStatus()); // no error status means sync done
					break;
				}
				default: {
					SdkStatus status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR,
							new StatusReason(ErrorCode.UNKNOWN_OPERATION.getCode(), "Unknown operation"));

					this.listener.onStatus(status);
					break;
				}
			}
		}
		catch (ApiException e) {
			SdkStatus status = e.getStatus();

			// Core errors are also reported to storage before the listener hears of them.
			if (status.getStatus() == SdkStatus.ErrorCode.CORE_ERROR) {
				storage.reportOperationResult(this.instanceId, e);
			}

			this.listener.onStatus(e.getStatus());
		}
	}


	/**
	 * handle a reset of the SE (e.g. upon successful synchronization)
	 * 
	 * @return true when synchronization posts a reset request
	 */
	public boolean consumePendingSync() {
		// Read-and-clear, so a pending reset is handled only once.
		boolean seRequested = this.pendingSync;

		// reset flag
		this.pendingSync = false;

		return seRequested;
	}
}
