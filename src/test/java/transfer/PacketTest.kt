/*
 * Checks the wire framing of Packet: one type byte, then a four-byte length, then the payload. It
 * also checks that a chat Message survives a Parcel round trip.
 */
package transfer

import android.os.Parcel
import app.stream.Packet
import com.mob.lee.fastair.model.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketTest {
    @Test
    fun framesTypeLengthPayload() {
        val text = Packet.fromBytes("héllo".toByteArray())
        // "héllo" is 6 bytes in UTF-8 because é takes two, so the length bytes read 0, 0, 0, 6,
        // high byte first.
        assertEquals(listOf<Byte>(1, 0, 0, 0, 6), (0 until 5).map { text.buffer.get(it) })
        assertEquals(6, text.length())
        assertEquals("héllo", text.text())
        val start = Packet.startPacket(20000)
        // A start packet carries the file size as an 8-byte payload: 5 header bytes plus 8 gives
        // the limit of 13.
        assertEquals(listOf(8, 8, 13), listOf(start.type().toInt(), start.length(), start.buffer.limit()))
        assertEquals(20000L, start.fileSize())
        assertEquals(listOf(0, 0, 5), Packet.empty().let { listOf(it.type().toInt(), it.length(), it.buffer.limit()) })
        assertEquals("a.bin", Packet.filePacket("a.bin").text())

        val parcel = Parcel.obtain()
        val message = Message("hi", Message.originRemote, date = 5)
        parcel.writeParcelable(message, 0)
        parcel.setDataPosition(0)
        assertEquals(message, parcel.readParcelable<Message>(Message::class.java.classLoader))
    }
}
