/*
 * Rounds half upward (2.5f→3, -2.5f→-2); NaN throws IllegalArgumentException.
 */
package math

fun Float.toRoundedInt(): Int {
    require(!java.lang.Float.isNaN(this)) {"Cannot round NaN value."}  
    return Math.round(this) }
