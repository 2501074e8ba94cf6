package app.securechannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import app.crypto.CryptoChannel;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;
import app.secure.store.PlainRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The reader plugin's table keys, wrapped when SecureStore sets a table up and unwrapped by a fresh
 * channel when it opens the table again, in SecureStore's order of calls (table 11, the files).
 * KeyStoreSecureChannel is left out: Robolectric has no AndroidKeyStore provider, so its open fails.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoChannelTest {

    private static final byte[] PAYLOAD = "a file record of the plugin".getBytes();

    @Test
    public void softwareChannelUnwrapsTheKeyItWrapped() throws Exception {
        // Each category gets its own pair of channels, so nothing from the first round trip
        // carries into the second.
        for (SecurityCategory category : new SecurityCategory[]{SecurityCategory.NO_PROTECTION, SecurityCategory.SW_PROTECTION}) {
            CryptoChannel setup = new SoftwareSecureChannel();
            setup.open(category, KeystoreUsage.READER_PLUGIN);
            byte[] tableIv = setup.getKey();
            byte[] key = setup.readData();
            // sign and sendSecure each get their own copy of key, so whatever a channel does to
            // the array it is handed, the other call still sees the bytes readData returned.
            byte[] secret = setup.sign(11, tableIv, key.clone());
            PlainRecord record = new PlainRecord(7L, PAYLOAD, new byte[16]);
            setup.sendPacket(11, record);
            // The record must differ from PAYLOAD after sendPacket; otherwise the unwrap below
            // would pass without anything having been wrapped.
            assertFalse(Arrays.equals(PAYLOAD, record.getKey()));

            CryptoChannel reopened = new SoftwareSecureChannel();
            reopened.open(category, KeystoreUsage.READER_PLUGIN);
            // The reopened channel gets only what the setup left behind: the secret, the table IV
            // and the key.
            reopened.sendSecure(11, secret, tableIv, key.clone());
            reopened.queuePacket(11, record);
            // The category name labels a failure, so it shows which of the two categories broke.
            assertArrayEquals(category.toString(), PAYLOAD, record.getKey());
        }
    }

    /** The unprotected layout: no secret is stored, the key is handed over as it is and records stay plain. */
    @Test
    public void noneChannelTakesTheKeyAsItIsAndLeavesRecordsPlain() throws Exception {
        CryptoChannel setup = new NoneSecureChannel();
        setup.open(SecurityCategory.NONE, KeystoreUsage.READER_PLUGIN);
        byte[] tableIv = setup.getKey();
        byte[] key = setup.readData();

        CryptoChannel reopened = new NoneSecureChannel();
        reopened.open(SecurityCategory.NONE, KeystoreUsage.READER_PLUGIN);
        // An empty secret, since this layout stores none.
        reopened.sendSecure(11, new byte[0], tableIv, key);
        PlainRecord record = new PlainRecord(7L, PAYLOAD, new byte[16]);
        reopened.sendPacket(11, record);
        assertArrayEquals(PAYLOAD, record.getKey());
        // Both directions must leave the record as it is.
        reopened.queuePacket(11, record);
        assertArrayEquals(PAYLOAD, record.getKey());
    }
}
