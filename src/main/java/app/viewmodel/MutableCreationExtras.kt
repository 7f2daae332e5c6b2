/*
 * Extras that can be written by key; construction copies all entries from the given initial
 * extras.
 */
package app.viewmodel

internal class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {
    init {
        getMap().putAll(initialExtras.getMap())
    }
    override fun <T> get(key: Key<T>): T? = getMap()[key] as T?
    operator fun <T> set(key: Key<T>, t: T) {
        getMap().put(key, t)
    }
}
