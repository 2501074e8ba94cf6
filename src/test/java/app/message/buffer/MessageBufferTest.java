/*
 * Checks the limit on messages queued for the backend. A dynamic proxy implements CoreInterface
 * with two methods: getBatteryLevel returns 49999 and storeCard records its argument. Any other
 * call throws. After refresh the buffer counts 49999, so one add fits and brings it to 50000. The
 * next add throws a BufferException with the queue-full result code and is not stored.
 */
package app.message.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.error.CoreInterface;
import app.common.error.ResultCode;
import app.config.ConnectionType;
import app.plugin.request.DeviceRole;
import app.plugin.request.EndpointType;

@RunWith(RobolectricTestRunner.class)
public class MessageBufferTest {

    @Test
    public void fullQueueRefusesTheNextMessage() throws Exception {
        List<Object> stored = new ArrayList<>();
        // The core's storage: 49999 messages already wait for the backend.
        CoreInterface core = (CoreInterface) Proxy.newProxyInstance(CoreInterface.class.getClassLoader(),
                new Class<?>[] {CoreInterface.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBatteryLevel":
                            // The count refresh takes: 49999 messages already waiting.
                            return 49999;
                        case "storeCard":
                            stored.add(args[0]);
                            return null;
                        default:
                            // Makes the test fail if the buffer calls any other core method.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        MessageBuffer buffer = new MessageBuffer(core);
        // Loads the waiting count before any add.
        buffer.refresh();
        // 49999 + 1 = 50000, which is still accepted and stored.
        buffer.add(DeviceRole.HOST, EndpointType.LCPROJ, null, 1L, "reader", ConnectionType.BLE, new byte[] {1});
        try {
            buffer.add(DeviceRole.HOST, EndpointType.LCPROJ, null, 1L, "reader", ConnectionType.BLE, new byte[] {2});
            fail();
        } catch (BufferException e) {
            assertEquals(ResultCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL.getCode(), e.getStatus().getReason().getCode());
        }
        // Only the first message reached storeCard.
        assertEquals(1, stored.size());
        // The refused message did not change the count.
        assertEquals(50000, buffer.size());
    }
}
