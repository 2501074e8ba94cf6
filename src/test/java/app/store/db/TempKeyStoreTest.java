/*
 * Sets a 220-byte key on TempKeyStore, saves it, overwrites the key in memory, and loads it back.
 * The original key must return, so load reads what save wrote and not the in-memory value.
 */
package app.store.db;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TempKeyStoreTest {

    @Test
    public void savedKeyLoadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        TempKeyStore store = TempKeyStore.getInstance(context);
        byte[] key = new byte[220];
        for (int i = 0; i < key.length; i++) {
            // The cast keeps i * 37 modulo 256, so for example i = 7 gives 259, which is stored as
            // 3.
            key[i] = (byte) (i * 37);
        }
        store.setKey(key);
        store.save(context);
        store.setKey(new byte[] {1});
        store.load(context);
        assertArrayEquals(key, store.getKey());
    }
}
