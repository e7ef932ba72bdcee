// Stand-in for Minecraft's packet buffer: bytes written in order and read back in order.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteBuffer in;

    public void writeVarInt(int value) {
        // Seven bits a byte, low bits first; the top bit says another byte follows.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public void writeDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        writeInt((int) (bits >>> 32));
        writeInt((int) bits);
    }

    private void writeInt(int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = reader().get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public float readFloat() {
        return reader().getFloat();
    }

    public double readDouble() {
        return reader().getDouble();
    }

    public int readableBytes() {
        return in == null ? out.size() : in.remaining();
    }

    /**
     * Snapshots the bytes at the first read, so later writes are never read or counted, unlike
     * Minecraft's buffer, which keeps appending readable bytes.
     */
    private ByteBuffer reader() {
        if (in == null) {
            in = ByteBuffer.wrap(out.toByteArray());
        }
        return in;
    }
}
