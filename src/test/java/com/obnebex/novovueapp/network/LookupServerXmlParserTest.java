/*
 * Checks that LookupServerXmlParser turns a lookup reply made of Device elements into one Device
 * object per element, in document order. It covers a device with every field and a device without
 * a Group element. The reply is fed in as a UTF-8 byte stream, so the parser is tested on its
 * InputStream entry point.
 */
package com.obnebex.novovueapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookupServerXmlParserTest {

    @Test
    public void lookupReplyGivesDevicesWithGroupAndStatus() throws Exception {
        // Room B has no Group element, so this reply also pins down what a missing group becomes.
        String reply = "<NovoLookup>"
                + "<Device><Name>Room A</Name><IP>127.0.0.1</IP><Group>Floor 1</Group><Status>online</Status></Device>"
                + "<Device><Name>Room B</Name><IP>127.0.0.2</IP><Status>offline</Status></Device>"
                + "</NovoLookup>";

        List<LookupServerXmlParser.Device> devices = new LookupServerXmlParser()
                .parse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, devices.size());
        assertEquals("Room A", devices.get(0).deviceName);
        assertEquals("127.0.0.1", devices.get(0).ip);
        assertEquals("Floor 1", devices.get(0).group);
        assertTrue(devices.get(0).isOnline);
        assertEquals("Room B", devices.get(1).deviceName);
        assertEquals("127.0.0.2", devices.get(1).ip);
        // A missing Group is expected to come back as an empty string rather than null.
        assertEquals("", devices.get(1).group);
        // The Status text "offline" is expected to give false, and "online" above gives true.
        assertFalse(devices.get(1).isOnline);
    }
}
