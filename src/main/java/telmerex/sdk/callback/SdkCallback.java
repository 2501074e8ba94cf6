/*
 * Callbacks that report transaction results, certificate checks, registration and unregistration,
 * file adds and removes, synchronization, reset, password set, core events and device messages,
 * and that supply the current session id. Most methods may throw SdkException, but getSessionId
 * and onEvent declare no exception.
 */
package telmerex.sdk.callback;

import app.common.error.CoreInterface;
import app.config.DeviceInfo;
import app.backend.model.ConfirmationMethod;
import app.plugin.message.RfInterfaces;
import app.plugin.request.PushType;

import java.security.cert.Certificate;

public interface SdkCallback {

   String getSessionId();

   /**
    * Delivers a transaction's whole outcome in one call: the code, message, push type, transaction
    * id, RF interface and confirmation method.
    */
   void onTransactionResult(long resultCode, String message, PushType pushType, String transactionId, RfInterfaces interfaceType, ConfirmationMethod confirmationMethod) throws SdkException;
   void onCertificateCheck(boolean ok, Certificate[] certificates) throws SdkException;

   void onRegistered(String deviceId) throws SdkException;
   void onUnregistered(String deviceId) throws SdkException;

   void onFileAdded(String fileId) throws SdkException;
   void onFileRemoved(String fileId) throws SdkException;

   void onSynchronized(boolean lastSynchronized) throws SdkException;

   void onReset() throws SdkException;

   void onPasswordSet(String guid) throws SdkException;

   void onEvent(CoreInterface coreInterface);

   void onMessage(DeviceInfo message) throws SdkException;
}
