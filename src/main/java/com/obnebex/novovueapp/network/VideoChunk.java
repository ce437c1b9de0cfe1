/*
 * Copies the remaining bytes of a ByteBuffer into its own array and keeps them with a flags value
 * and a timestamp, exposing all three read-only.
 */
package com.obnebex.novovueapp.network;

import java.nio.ByteBuffer;

public class VideoChunk{
    private final byte[] m_data;
    private final long m_timeUs;
    private final int m_flags;

    public VideoChunk(ByteBuffer buf, int flags, long timeUs){
        // Copies from the buffer's position to its limit; get advances the caller's buffer to its
        // limit.
        m_data = new byte[buf.remaining()];
        buf.get(m_data);
        m_flags = flags;
        m_timeUs = timeUs;
    }

    public byte[] getData(){
        // Returns the internal array itself, so a caller that edits it changes this chunk.
        return m_data;
    }

    public long getTimeUs(){
        return m_timeUs;
    }

    public int getFlags(){
        return m_flags;
    }
}
