package app.range

//
// Progressions
//

/**
 * A progression of values of type `Int`.
 */
public open class IntProgression
internal constructor
/**
 * Creates an `IntProgression` within the specified bounds of a closed range.
 *
 * The progression is defined by specifying its [start] value, inclusive [endInclusive] value, and [step].
 * The [step] value must be non-zero and greater than `Int.MIN_VALUE`.
 */
    (
        start: Int,
        endInclusive: Int,
        step: Int,
    ) : Iterable<Int> {
    // Step 0 could never advance, and Int.MIN_VALUE cannot be negated (toString prints -step), so
    // both are rejected.
    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.Companion.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    /**
     * The first element in the progression.
     */
    public val start: Int = start

    /**
     * The last element in the progression.
     */
    public val endInclusive: Int = progressionLastElement(start, endInclusive, step)

    /**
     * The step of the progression.
     */
    public val step: Int = step

    // The iterator stops by equality with endInclusive, so it depends on endInclusive being
    // reachable from start in whole steps.
    override fun iterator(): IntIterator = IntProgressionIterator(start, endInclusive, step)

    /** Checks if the progression is empty. */
    public open fun isEmpty(): Boolean = if (step > 0) start > endInclusive else start < endInclusive

    // All empty progressions are equal whatever their bounds, e.g. 1..0 and 5..2 with step 1.
    override fun equals(other: Any?): Boolean =
        other is IntProgression &&
            (
                isEmpty() && other.isEmpty() ||
                    start == other.start && endInclusive == other.endInclusive && step == other.step
            )

    // Every empty progression hashes to -1 so that hashCode stays consistent with equals.
    override fun hashCode(): Int =
        if (isEmpty()) {
            -1
        } else {
            (31 * (31 * start + endInclusive) + step)
        }

    // A negative step prints as "downTo" with its magnitude, e.g. start 5, end 1, step -2 gives "5
    // downTo 1 step 2".
    public override fun toString(): String = if (step > 0) "$start..$endInclusive step $step" else "$start downTo $endInclusive step ${-step}"

    public companion object {
        /**
         * Creates an `IntProgression` within the specified bounds of a closed range.
         *
         * The progression is defined by specifying its [rangeStart], [rangeEnd] and [step] values.
         * It is a public API equivalent to constructor call.
         */
        public fun fromClosedRange(
            rangeStart: Int,
            rangeEnd: Int,
            step: Int,
        ): IntProgression = IntProgression(rangeStart, rangeEnd, step)
    }
}
