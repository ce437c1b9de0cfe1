package com.obnebex.novovueapp.network;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the lookup server's reply to "GetList" (TCP 20191) into a list of devices:
 *
 * <pre>
 * &lt;NovoLookup&gt;
 *   &lt;Device&gt;
 *     &lt;Name&gt;Room 101&lt;/Name&gt;
 *     &lt;IP&gt;192.0.2.10&lt;/IP&gt;
 *     &lt;Group&gt;Floor 1&lt;/Group&gt;
 *     &lt;Status&gt;online&lt;/Status&gt;
 *   &lt;/Device&gt;
 *   ...
 * &lt;/NovoLookup&gt;
 * </pre>
 *
 * Group is empty or left out for a device in no group. Status is "online" or "offline"; anything
 * else counts as offline. Other elements are skipped. A reply with no Device gives an empty list.
 */
public class LookupServerXmlParser {

    public static class Device {
        public String ip = "";
        public String deviceName = "";
        /** "" for a device in no group. */
        public String group = "";
        public boolean isOnline;
    }

    public List<Device> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readLookup(parser);
        } finally {
            in.close();
        }
    }

    private List<Device> readLookup(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Device> devices = new ArrayList<Device>();
        parser.require(XmlPullParser.START_TAG, null, "NovoLookup");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("Device")) {
                devices.add(readDevice(parser));
            } else {
                skip(parser);
            }
        }
        return devices;
    }

    private Device readDevice(XmlPullParser parser) throws XmlPullParserException, IOException {
        Device device = new Device();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Name")) {
                device.deviceName = parser.nextText().trim();
            } else if (name.equals("IP")) {
                device.ip = parser.nextText().trim();
            } else if (name.equals("Group")) {
                device.group = parser.nextText().trim();
            } else if (name.equals("Status")) {
                device.isOnline = parser.nextText().trim().equalsIgnoreCase("online");
            } else {
                skip(parser);
            }
        }
        return device;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
