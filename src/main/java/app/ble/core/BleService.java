package app.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class represents a service on the main GATT server. That means all the characteristics
 * inside them are exposed to the remote device.
 */
final class BleService {
    static {
        // Loading this class first touches the LibraryInitializer singleton.
        LibraryInitializer.getInstance();
    }

    /**
     * Grouping of all the characteristics found inside this service
     */
    private ArrayList<CharacteristicBuffer> characteristics = new ArrayList<CharacteristicBuffer>(10);

    /**
     * Service state. 
     */
    private BleServiceState state;

    /**
     * This service's lower representation. Used here to interface directly with the Android
     * Gatt Server 
     */
    private BluetoothGattService service;

    /**
     * UUID of the owner (the project id or mobile app id service of the current mode).
     */
    private UUID ownerUuid;

    /*
     * Default constructor to this class. The BleService should:
     *
     * -Accept a list of characteristics
     * -Specify its state (in this case init)
     * -Create the service based on the given UUID
     * */
    public BleService(UUID SRUUID, ArrayList<CharacteristicBuffer> chars, UUID exUUID)
            throws BleOperationException  {

        // The references are copied into this service's own list, so later changes to the caller's
        // list do not affect it.
        characteristics.addAll(chars);
        ownerUuid = exUUID;

        // The state must be Init before createService, which refuses to build while the state is
        // Enabled.
        state = BleServiceState.ServiceStateInit;

        //create the BLE Service
        boolean res = createService(SRUUID);

        //Check if any error occurred
        if (res == false)
            throw new BleOperationException("Error while create the Bluetooth Service");
    }

    /**
     * Custom equals
     * @param obj
     * @return True if both service are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof BleService))
            return false;

        BleService instance = (BleService)obj;

        //return true if the UUID of both matches
        return instance.getUuid().equals(getUuid());
    }

    public final ArrayList<CharacteristicBuffer> getCharacteristics() {
        return characteristics;
    }

    public BleServiceState getState() {
        return state;
    }

    public void setState(BleServiceState newState) {
        state = newState;
    }

    public BluetoothGattService getService() {
        return service;
    }

    public void updateUuid(UUID newUuid) { }

    public void setOwnerUuid(UUID owner) {
        ownerUuid = owner;
    }

    public final UUID getUuid() {
        // The UUID is read from the wrapped Android service, so recreateService changes what this
        // returns.
        return service.getUuid();
    }

    /**
     * Hash code for this class.
     * @return The hash code for the service
     */
    @Override
    public int hashCode() {
        // Based on the service UUID, matching equals.
        return getUuid().hashCode();
    }

    /**
     * Custom toString method. Use always this to report the services.
     */
    @Override
    public String toString() {
        String returnResult = "Bluetooth Service with UUID";
        returnResult += getUuid();

        return returnResult;
    }

    /**
     * Creates a BluetoothGattService with the given UUID and the characteristics of this service.
     * If the service is already enabled it returns false.
     *
     * @return True if the service was created properly.
     */
    private boolean createService(UUID SRUUID) {
        if (state == BleServiceState.ServiceStateEnabled)
            return false;

        service = new BluetoothGattService(SRUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        //Build now the characteristics
        for (CharacteristicBuffer c: characteristics) {
            // Each buffer gets a new platform characteristic. Only its UUID, properties and
            // permissions are carried over.
            BluetoothGattCharacteristic continous = new BluetoothGattCharacteristic(
                    //get the UUID and properties
                    c.getCharacteristic().getUuid(),
                    c.getCharacteristic().getProperties(),
                    //specify the limitations if any
                    c.getCharacteristic().getPermissions());

            service.addCharacteristic(continous);
        }

        return true;
    }

    /**
     * This method will recreate the gatt service with the given UUID, replacing the current one.
     */
    public boolean recreateService(UUID UUIDS) {
        // Replaces the wrapped Android service. It is refused (returns false) while the state is
        // Enabled.
        return createService(UUIDS);
    }
}
