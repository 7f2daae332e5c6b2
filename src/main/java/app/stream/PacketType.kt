/*
 * Holds the one-byte codes written as the first byte of each frame; the stream classes emit and
 * compare them only through the four accessor functions.
 */
package app.stream

class PacketType {

    companion object {
        private val DATA: Byte = 1
        private val END: Byte = 0
        private val START: Byte = 8
        private val FILE_NAME: Byte = 64
        private val CONTROL: Byte = 2
        private val FLAG_4: Byte = 4
        private val FLAG_16: Byte = 16
        private val FLAG_32: Byte = (1 shl 5).toByte()

        fun data() = DATA

        fun end() = END

        fun start() = START

        fun fileName() = FILE_NAME

    }
}
