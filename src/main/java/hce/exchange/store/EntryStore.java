package hce.exchange.store;

import app.plugin.message.SdkStatusError;
import app.record.CardRecord;
import app.record.RecordRequest;

import java.util.List;

/**
 * The files that a synchronization reports to the backend and the file updates it applies.
 */
public interface EntryStore {

    /**
     * Failures come as the checked SdkStatusError rather than through the return value.
     */
    List<CardRecord> getEntries() throws SdkStatusError;

    void putEntry(RecordRequest request) throws SdkStatusError;
}
