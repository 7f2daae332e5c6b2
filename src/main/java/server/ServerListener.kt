/*
 * Told by a server when it has started listening and when it has stopped.
 */
package server

interface ServerListener {
    fun onStarted()

    fun onStopped()
}
