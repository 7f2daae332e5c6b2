package app.range

//
// Ranges
//

/**
 * A range of values of type `Int`.
 */
public class IntRange(
    start: Int,
    endInclusive: Int,
) : IntProgression(start, endInclusive, 1) {
    /**
     * Only another IntRange can be equal; two empty ranges are equal whatever their bounds.
     */
    override fun equals(other: Any?): Boolean = other is IntRange && (isEmpty() && other.isEmpty() || start == other.start && endInclusive == other.endInclusive)

    /**
     * Kept consistent with equals: every empty range hashes to -1, as in IntProgression.
     */
    override fun hashCode(): Int = if (isEmpty()) -1 else (31 * start + endInclusive)

    /**
     * With step fixed at 1, a range is empty only when start exceeds endInclusive, e.g. 1..0.
     */
    public override fun isEmpty(): Boolean = start > endInclusive

    /**
     * Checks if the specified [value] belongs to this range.
     */
    public operator fun contains(value: Int): Boolean = value in start..endInclusive

    public val endInclusiveValue: Int get() = endInclusive

	public val startValue: Int get() = start

    public override fun toString(): String = "$start..$endInclusive"

    public companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
