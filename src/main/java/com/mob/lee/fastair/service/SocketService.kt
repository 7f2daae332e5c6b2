package com.mob.lee.fastair.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.stream.Packet
import binder.ServiceBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.coroutines.CoroutineContext

/**
 * One socket to the other phone: the group owner listens on port(), the other side connects to the
 * owner's "host". Connecting, onNewTask and writing run one at a time on one IO thread; reading has
 * its own.
 */
abstract class SocketService : Service(), CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO.limitedParallelism(1)
    private var server: ServerSocketChannel? = null
    @Volatile
    private var channel: SocketChannel? = null

    abstract fun port(): Int

    abstract fun onRead(channel: SocketChannel, packet: Packet)

    open suspend fun onNewTask(intent: Intent?) {}

    override fun onBind(intent: Intent?): IBinder? {
        return ServiceBinder(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        launch {
            if (null == channel) {
                channel = connect(intent)?.also { launch(Dispatchers.IO) { read(it) } }
            }
            if (null != channel) {
                onNewTask(intent)
            }
        }
        return START_NOT_STICKY
    }

    private fun connect(intent: Intent?): SocketChannel? {
        try {
            if (true == intent?.getBooleanExtra("isOwner", false)) {
                return ServerSocketChannel.open().also { server = it }.use {
                    it.bind(InetSocketAddress(port()))
                    it.accept()
                }
            }
            val host = intent?.getStringExtra("host") ?: return null
            // The owner opens its side when its screen starts: try until it does, holding this
            // service's one thread, so what is sent meanwhile is written once connected.
            while (isActive) {
                try {
                    return SocketChannel.open(InetSocketAddress(host, port()))
                } catch (e: IOException) {
                    Thread.sleep(500)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    private fun read(channel: SocketChannel) {
        try {
            val header = ByteBuffer.allocate(Packet.headerSize)
            while (fill(channel, header)) {
                val buffer = ByteBuffer.allocate(Packet.headerSize + header.getInt(1))
                header.flip()
                buffer.put(header)
                if (!fill(channel, buffer)) {
                    break
                }
                buffer.flip()
                onRead(channel, Packet(buffer))
                header.clear()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The other side is gone: the next start connects again.
        channel.close()
        this.channel = null
    }

    private fun fill(channel: SocketChannel, buffer: ByteBuffer): Boolean {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                return false
            }
        }
        return true
    }

    /** Writes every packet in order; call it from this service's scope. */
    fun write(packets: Iterator<Packet>) {
        val channel = channel ?: return
        try {
            for (packet in packets) {
                while (packet.buffer.hasRemaining()) {
                    channel.write(packet.buffer)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun send(packet: Packet) {
        launch { write(listOf(packet).iterator()) }
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineContext.cancel()
        server?.close()
        channel?.close()
    }
}
