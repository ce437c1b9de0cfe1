/*
 * Checks the receiver history kept by ConnectionDB under Robolectric's application context. It
 * covers inserting, rejecting a repeated address, reading the rows back in insertion order and
 * deleting one address.
 */
package com.obnebex.novovueapp.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDBTest {

    @Test
    public void historyKeepsReceiversInOrderAndDeletesOne() {
        ConnectionDB db = new ConnectionDB(RuntimeEnvironment.getApplication());
        assertEquals(1, db.insert("127.0.0.1", "Room A", 1000L));
        assertEquals(2, db.insert("127.0.0.2", "Room B", 2000L));
        // A second insert for an address already stored is expected to return -1, even with a new
        // name and time.
        assertEquals(-1, db.insert("127.0.0.1", "Room A again", 3000L));

        // The columns are read as address, name and time. The expected count of 2, with "Room A"
        // and 1000 kept, shows the repeated insert neither added a row nor overwrote the first
        // one.
        Cursor c = db.select();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("127.0.0.1", c.getString(0));
        assertEquals("Room A", c.getString(1));
        assertEquals(1000L, c.getLong(2));
        c.moveToNext();
        assertEquals("127.0.0.2", c.getString(0));
        c.close();

        // After the delete, queryIp is expected to give 0 for the removed address and still 1 for
        // the other.
        db.delete("127.0.0.1");
        assertEquals(0, db.queryIp("127.0.0.1"));
        assertEquals(1, db.queryIp("127.0.0.2"));
    }
}
