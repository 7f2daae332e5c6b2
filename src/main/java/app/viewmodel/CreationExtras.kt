/*
 * A keyed, typed bag of extra values passed to view model initializers; the Empty object answers
 * null for every key.
 */
package app.viewmodel

internal abstract class CreationExtras {
    interface Key<T>
    private val map = mutableMapOf<Key<*>, Any?>()
    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }
    abstract fun <T> get(key: Key<T>): T?
    internal fun getMap(): MutableMap<Key<*>, Any?> = map
}
