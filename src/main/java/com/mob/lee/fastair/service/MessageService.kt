/*
 * Sends and receives text packets over the socket handled by SocketService, on port 9528. Each
 * incoming packet becomes a MessageEvent stamped with the current time and given to the listener
 * on the main thread.
 */
package com.mob.lee.fastair.service

import android.content.Intent

import app.stream.Packet

import app.transfer.MessageEvent
import app.transfer.TransferEvent

import java.nio.channels.SocketChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MessageService : SocketService() {
    private var listener: ((TransferEvent) -> Unit)? = null
    private var port = 9528

    override suspend fun onNewTask(intent: Intent?) {
    }

    fun sendMessage(content: String) {
        // Kotlin's toByteArray encodes as UTF-8.
        send(Packet.fromBytes(content.toByteArray()))
    }

    override fun onRead(channel: SocketChannel, packet: Packet) {
        launch(Dispatchers.Main) {
            // The listener is read when the coroutine runs, so a null listener at that moment
            // drops the message.
            listener?.invoke(MessageEvent(packet.text(), System.currentTimeMillis()))
        }
    }

    fun getListener(): ((TransferEvent) -> Unit)? {
        return listener
    }

    fun setListener(listener: ((TransferEvent) -> Unit)?) {
        this.listener = listener
    }

    override fun port(): Int {
        return this.port
    }
}
