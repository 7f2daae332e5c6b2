package app.range

import java.util.NoSuchElementException

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
class IntProgressionIterator(
    first: Int,
    last: Int,
    step: Int,
) : IntIterator() {
    /**
     * The values before construction fix the sequence; nothing here changes step or finalElement
     * later.
     */
    private val step = step
    private val finalElement = last
    /**
     * For an empty progression next starts at finalElement, so the first nextInt throws.
     */
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val next = next
        // Reaching finalElement ends iteration without adding step, so the value never steps past
        // the last element.
        if (next == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            this.next += step
        }
        return next
    }
}
