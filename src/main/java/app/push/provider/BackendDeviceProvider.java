/*
 * Passes the sync's file traffic straight to the shared core: getEntries returns the core's file
 * records and putEntry gives it one backend file entry, keeping no state of its own.
 */
package app.push.provider;

import app.common.error.CoreInterface;
import app.common.error.ErrorException;
import app.plugin.message.SdkStatusError;
import app.record.CardRecord;
import app.record.RecordRequest;
import hce.exchange.store.EntryStore;

import java.util.List;

/**
 * The core's files for the synchronization: their infos go up, the backend's updates come down.
 */
public class BackendDeviceProvider implements EntryStore {

    private final CoreInterface core;

    public BackendDeviceProvider(CoreInterface core) {
        this.core = core;
    }

    @Override
    public List<CardRecord> getEntries() throws SdkStatusError {
        try {
            return core.getFiles();
        } catch (ErrorException e) {
            throw new SdkStatusError(e.getStatus(), e);
        }
    }

    @Override
    public void putEntry(RecordRequest request) throws SdkStatusError {
        try {
            core.setBackendListener(request);
        } catch (ErrorException e) {
            throw new SdkStatusError(e.getStatus(), e);
        }
    }
}
