/*
 * Base for command parsers that read fixed-width ASCII fields from an InputStream set by
 * setStream, which must come before parseCommand or any getter. getInt reads a field as decimal
 * and getHex as hexadecimal, so a 3-byte length "012" makes getString(getInt(3)) read 12 more
 * bytes.
 */
package com.alvovik.peeem.service.protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public abstract class CMD {
    protected InputStream mStream;
    protected byte[] mBuffer = new byte[1];

    public void setStream(InputStream stream) {
        mStream = stream;
    }

    /**
     * Consumes one trailing byte; its value and any end of stream are ignored.
     */
    public void finishCommand() throws IOException {
        mStream.read(mBuffer, 0, 1);
    }

    public byte[] get(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid size: " + size);
        }
        // the buffer grows with the data actually received
        byte[] buffer = new byte[Math.min(size, 8192)];
        int offset = 0;
        while (offset < size) {
            if (offset == buffer.length) {
                // Capped growth: for size 20000 the buffer goes 8192, 16384, then 20000.
                buffer = Arrays.copyOf(buffer, (int) Math.min((long) size, (long) buffer.length * 2));
            }
            int n = mStream.read(buffer, offset, buffer.length - offset);
            if (n < 0) {
                throw new EOFException();
            }
            offset += n;
        }
        return buffer;
    }

    public Integer getInt(int size) throws IOException {
        return Integer.parseInt(new String(get(size)));
    }

    public Long getHex(int size) throws IOException {
        return Long.parseLong(new String(get(size)), 16);
    }

    public String getString(int size) throws IOException {
        return new String(get(size));
    }

    /**
     * size counts ids of 8 hex digits each, so 3 reads 24 bytes.
     */
    public Long[] getLongArray(int size) throws IOException {
        Long[] ids = new Long[size];
        for (int i = 0; i < size; i++) {
            ids[i] = getHex(8);
        }
        return ids;
    }

    public abstract void parseCommand() throws IOException;
}
