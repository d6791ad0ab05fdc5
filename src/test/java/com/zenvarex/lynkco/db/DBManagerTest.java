/*
 * Checks DeviceDao through the DBManager singleton under Robolectric: three inserts with one SSID
 * repeated leave two rows, lookup and delete go by SSID, and a quote-laden SSID matches nothing.
 */
package com.zenvarex.lynkco.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvarex.lynkco.entity.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The saved-camera queries DeviceFragment makes, on the database the Application sets up. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private static Device device(String ssid) {
        Device device = new Device();
        device.setSSID(ssid);
        return device;
    }

    @Test
    public void savedCamerasAreFoundReplacedAndDeletedBySsid() {
        DeviceDao dao = DBManager.getInstance().db().deviceDao();
        dao.insert(device("CAM_A"));
        dao.insert(device("CAM_B"));
        // A second CAM_A; the size of 2 below holds only if this insert takes the place of the
        // first rather than adding a row.
        dao.insert(device("CAM_A"));
        assertEquals(2, dao.getDevices().size());

        List<Device> found = dao.getDeviceBySSID("CAM_A");
        assertEquals(1, found.size());
        assertEquals("CAM_A", found.get(0).getSSID());
        // The SSID is a value, never SQL.
        assertTrue(dao.getDeviceBySSID("x' OR '1'='1").isEmpty());

        dao.delete("CAM_A");
        assertTrue(dao.getDeviceBySSID("CAM_A").isEmpty());
        // With CAM_A deleted only CAM_B is left, so it is at index 0.
        assertEquals("CAM_B", dao.getDevices().get(0).getSSID());
        assertEquals(1, dao.getDevices().size());
    }
}
