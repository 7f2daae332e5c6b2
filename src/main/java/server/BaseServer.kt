package server

import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Accepts connections and reads them with one selector, on the IO dispatcher inside scope. Every
 * read is handed to onReceive in a fresh buffer, flipped for reading.
 */
abstract class BaseServer(protected val scope: CoroutineScope, private val serverSocketChannel: ServerSocketChannel) {
    private var listener: ServerListener? = null
    private var job: Job? = null
    private val selector = Selector.open()

    fun setServerListener(listener: ServerListener) {
        this.listener = listener
    }

    fun serverContext(): CoroutineScope = scope

    fun start(address: SocketAddress) {
        serverSocketChannel.bind(address)
        serverSocketChannel.configureBlocking(false)
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT)
        listener?.onStarted()
        job = scope.launch(Dispatchers.IO) {
            // stop() closes the selector under this loop, which then ends with an exception.
            try {
                while (isActive) {
                    selector.select()
                    val keys = selector.selectedKeys().iterator()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        keys.remove()
                        if (!key.isValid) continue
                        if (key.isAcceptable) {
                            serverSocketChannel.accept()?.apply {
                                configureBlocking(false)
                                register(selector, SelectionKey.OP_READ)
                            }
                        } else if (key.isReadable) {
                            read(key.channel() as SocketChannel)
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun read(channel: SocketChannel) {
        val buffer = ByteBuffer.allocate(64 * 1024)
        val count = try {
            channel.read(buffer)
        } catch (e: Exception) {
            -1
        }
        if (count < 0) {
            channel.close()
            return
        }
        buffer.flip()
        onReceive(channel, buffer)
    }

    fun stop() {
        job?.cancel()
        // The listening channel and every open connection are closed; closing the selector
        // releases them at once.
        selector.keys().toList().forEach { it.channel().close() }
        selector.close()
        listener?.onStopped()
    }

    abstract fun onReceive(channel: SocketChannel, buffer: ByteBuffer)
}
