/*
 * Wraps a payload with a status code and an optional message; code 0 means success, and success()
 * builds exactly that with no message.
 */
package app.media

/**
 * Default code is success == 0.
 */
class DataWrap<D>(private val code: Int = 0, val data: D? = null, val msg: String? = null) {
    /**
     * Checket success or failed.
     *
     * @return true if ! code.
     */
    val isSuccess: Boolean
        get() = code == 0

    /**
     * Equal only when code, data and msg all match, with data and msg compared by their own
     * equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataWrap<*>)
            return false
        if (code != other.code)
            return false
        if (data != other.data)
            return false
        if (msg != other.msg)
            return false
        return true
    }

    override fun hashCode(): Int {
        var hash = 0
        // Folds the fields with factor 31 in a fixed order; an instance with code 0, null data and
        // null msg hashes to 0.
        hash = hash * 31 + code
        hash = hash * 31 + (data?.hashCode() ?: 0)
        hash = hash * 31 + (msg?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        return "DataWrap(code=$code, data=$data, msg=$msg)"
    }

    companion object {
        fun <D> success(data: D?): DataWrap<D> {
            return DataWrap(data = data)
        }
    }
}
