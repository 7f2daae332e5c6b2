/*
 * Wraps one wire frame in a ByteBuffer laid out as a one-byte type, a four-byte big-endian payload
 * length and the payload. The factory functions fill a buffer and flip it, so position is 0 and
 * limit is the frame size. Readers use absolute offsets, except payload(), which moves the
 * position to the payload start.
 */
package app.stream

import java.nio.Buffer
import java.nio.ByteBuffer

data class Packet(val buffer: ByteBuffer) {

    fun text(): String {
        return with(payload()) {
            // The slice shares the whole backing array, so the payload starts at headerSize in
            // array() and runs for the slice's remaining bytes.
            String(array(), headerSize, remaining())
        }
    }

    fun payload(): ByteBuffer {
        (buffer as Buffer).position(headerSize)
        return buffer.slice()
    }

    /**
     * This is only meaningful on START packets, whose payload is the file's size as an 8-byte long.
     */
    fun fileSize() = buffer.getLong(headerSize)

  fun type() = buffer.get(0)

    fun length(): Int {
        // Reads the length field at offset 1, right after the type byte.
        return buffer.getInt(typeSize)
    }

    override fun toString(): String = "Packet(buffer=$buffer)"

    companion object Factory {
        private val typeSize = 1
        private val lengthSize = 4
        /**
         * 5 bytes: the type plus the length.
         */
        val headerSize: Int = typeSize + lengthSize

        fun fromBytes(bytes: ByteArray): Packet {
            return create(bytes, PacketType.data())
        }


        fun empty(): Packet {
            val buffer = ByteBuffer.allocate(headerSize)
            buffer.put(PacketType.end())
            buffer.putInt(0)
            (buffer as Buffer).flip()

            return Packet(buffer)
        }

        fun startPacket(fileSize: Long): Packet {
            val buffer = ByteBuffer.allocate(headerSize + Long.SIZE_BYTES)
            buffer.put(PacketType.start())
            buffer.putInt(Long.SIZE_BYTES)
            buffer.putLong(fileSize)
            (buffer as Buffer).flip()

            return Packet(buffer)
        }


        /**
         * A 5-byte name such as a.txt gives a 10-byte frame.
         */
        fun sizeOf(bytes: ByteArray) = bytes.size + headerSize

        fun filePacket(fileName: String): Packet {
            val bytes = fileName.toByteArray()

            val buffer = ByteBuffer.allocate(sizeOf(bytes))
            buffer.put(PacketType.fileName())
            buffer.putInt(bytes.size)
            buffer.put(bytes)
            (buffer as Buffer).flip()
            return Packet(buffer)
        }

        fun create(bytes: ByteArray, type: Byte): Packet {
            val buffer = ByteBuffer.allocate(sizeOf(bytes))
            buffer.put(type)
            buffer.putInt(bytes.size)
            buffer.put(bytes)
            (buffer as Buffer).flip()

            return Packet(buffer)
        }
    }

}
