/*
 * A Robolectric shadow for CardEmulation that keeps the AIDs registered for each service and
 * category in one static map, so tests can register them, read them back and remove them. Each
 * entry's key joins the service's flattened component name and the category. Lists are copied on
 * the way in and on the way out, so no caller can change what is stored. Each access to the map is
 * synchronized on it, and reset clears it between tests.
 */
package hce.exchange.service;

import android.content.ComponentName;
import android.nfc.cardemulation.CardEmulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCardEmulation;

/**
 * Android's card emulation keeps the AIDs an app registers at run time for each of its
 * HostApduServices; Robolectric's registerAidsForService refuses them.
 */
@Implements(CardEmulation.class)
public class ShadowAidRegistry extends ShadowCardEmulation {

    /**
     * Static, so every shadow instance shares it; entries stay until reset runs.
     */
    private static final Map<String, List<String>> aids = new HashMap<>();

    /**
     * For example, a service flattened to "com.example/.Pay" with category "other" gives the key
     * "com.example/.Pay/other".
     */
    private static String key(ComponentName service, String category) {
        return service.flattenToString() + "/" + category;
    }

    @Implementation
    protected boolean registerAidsForService(ComponentName service, String category, List<String> list) {
        synchronized (aids) {
            // A second registration for the same pair replaces the first list; it does not merge
            // with it. A null list throws from the ArrayList constructor.
            aids.put(key(service, category), new ArrayList<>(list));
        }
        // Always reports success, unlike Robolectric's own registerAidsForService.
        return true;
    }

    @Implementation
    protected boolean removeAidsForService(ComponentName service, String category) {
        synchronized (aids) {
            // True only if a list was stored for this pair.
            return aids.remove(key(service, category)) != null;
        }
    }

    @Implementation
    protected List<String> getAidsForService(ComponentName service, String category) {
        synchronized (aids) {
            List<String> list = aids.get(key(service, category));
            // Returns null for a pair that was never registered.
            return list == null ? null : new ArrayList<>(list);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (aids) {
            aids.clear();
        }
        // Also clears the state that ShadowCardEmulation keeps.
        ShadowCardEmulation.reset();
    }
}
