package app.lc.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.plugin.message.FileId;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /**
     * Requests as PluginWrapper.configure adds them for a file: whether it is active, whether it is
     * the global default and whether it is its project's default.
     */
    @Test
    public void defaultLookupsFindOnlyActiveFilesAndTheGlobalDefault() throws Exception {
        ConnectionManager manager = new ConnectionManager();
        FileId globalDefault = new FileId(7, new byte[12]);
        // File 8 is active and its project's default, but not the global default.
        manager.addRequest(new FileId(8, new byte[12]), true, false, true);
        // File 7 is the global default but inactive, so neither lookup below returns it.
        manager.addRequest(globalDefault, false, true, false);
        assertNull(manager.findReadyEntry());
        assertNull(manager.findByTicket(7));
        // Once a second request for the same id marks it active, both lookups return it.
        manager.addRequest(globalDefault, true, true, false);
        assertEquals(globalDefault, manager.findReadyEntry().getFileId());
        assertEquals(globalDefault, manager.findByTicket(7).getFileId());
    }
}
