/*
 * Pins down the app's own integer progressions and ranges, the coerce helpers and float rounding.
 * A progression is built from a start, an end and a non-zero step. The tests expect iteration,
 * toString and equality to use the last element the step actually reaches rather than the end
 * passed in, and expect all empty progressions to compare equal.
 */
package parts

import app.range.IntProgression
import app.range.IntRange
import app.range.coerceAtLeast
import app.range.coerceAtMost
import app.range.coerceIn
import app.range.downTo
import app.range.until
import math.toRoundedInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RangeTest {
    @Test
    fun progressionsIterateToTheirLastReachableElement() {
        // 1 + 3 = 4 and 4 + 3 = 7, while 10 passes 8, so 7 is the last element.
        assertEquals(listOf(1, 4, 7), IntProgression.fromClosedRange(1, 8, 3).toList())
        assertEquals(listOf(9, 7, 5), IntProgression.fromClosedRange(9, 4, -2).toList())
        // toString shows the last reached element, 5, not the given end, 4.
        assertEquals("9 downTo 5 step 2", IntProgression.fromClosedRange(9, 4, -2).toString())
        assertEquals(listOf(5, 4, 3), (5 downTo 3).toList())
        assertTrue((3 downTo 5).isEmpty())
        assertEquals(emptyList<Int>(), (3 downTo 5).toList())
        // The iterator of an empty progression throws on the first nextInt instead of returning a
        // value.
        assertThrows(NoSuchElementException::class.java) { (3 downTo 5).iterator().nextInt() }
        assertThrows(IllegalArgumentException::class.java) { IntProgression.fromClosedRange(1, 2, 0) }
        // A step of zero and a step of Int.MIN_VALUE are both refused at construction.
        assertThrows(IllegalArgumentException::class.java) { IntProgression.fromClosedRange(1, 2, Int.MIN_VALUE) }
    }

    @Test
    fun rangesCompareByTheirElements() {
        assertEquals(listOf(0, 1, 2), (0 until 3).toList())
        assertEquals("0..2", (0 until 3).toString())
        assertTrue(2 in (0 until 3) && 3 !in (0 until 3))
        // An exclusive end of Int.MIN_VALUE gives an empty range instead of wrapping around.
        assertTrue((0 until Int.MIN_VALUE).isEmpty())
        // Empty ranges are equal and hash alike whatever their bounds.
        assertEquals(IntRange(1, 0), IntRange(5, 2))
        assertEquals(IntRange(1, 0).hashCode(), IntRange(5, 2).hashCode())
        assertEquals(IntProgression.fromClosedRange(5, 2, 1), IntProgression.fromClosedRange(1, 0, 1))
        assertNotEquals(IntRange(1, 3), IntRange(1, 4))
        // An IntRange is never equal to a plain progression, even one with the same elements.
        assertFalse(IntRange(1, 3).equals(IntProgression.fromClosedRange(1, 3, 1)))
    }

    @Test
    fun coercionKeepsValuesInBounds() {
        assertEquals(0, (-3).coerceAtLeast(0))
        assertEquals(7L, 7L.coerceAtLeast(2L))
        assertEquals(10, 12.coerceAtMost(10))
        assertEquals(-1L, (-1L).coerceAtMost(5L))
        assertEquals(10, 15.coerceIn(0, 10))
        assertEquals(0, (-4).coerceIn(0, 10))
        assertEquals(4, 4.coerceIn(0, 10))
        assertThrows(IllegalArgumentException::class.java) { 4.coerceIn(10, 0) }
    }

    @Test
    fun roundingRefusesNaN() {
        assertEquals(3, 2.5f.toRoundedInt())
        // Halves round toward positive infinity: 2.5 becomes 3 and -2.5 becomes -2.
        assertEquals(-2, (-2.5f).toRoundedInt())
        assertThrows(IllegalArgumentException::class.java) { Float.NaN.toRoundedInt() }
    }
}
