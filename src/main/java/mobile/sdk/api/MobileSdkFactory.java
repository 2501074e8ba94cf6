/*
 * Hands out the MobileSdk by delegating to SdkFacade.getInstance with the Android Context, passing
 * its result or exception through.
 */
package mobile.sdk.api;

import android.content.Context;

import mobile.sdk.api.exception.MobileSdkException;
import sdk.SdkFacade;

public class MobileSdkFactory {
    public static MobileSdk getInstance(Context context) throws MobileSdkException {
        return SdkFacade.getInstance(context);
    }
}
