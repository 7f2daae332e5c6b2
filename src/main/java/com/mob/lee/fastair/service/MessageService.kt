package com.mob.lee.fastair.service

import android.content.Intent

import app.stream.Packet
import app.stream.TextPacket

import event.MessageEvent
import event.TransferEvent

import java.nio.channels.SocketChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Exchanges text packets through SocketService on port 9528.
 */
class MessageService : SocketService() {
    private var listener: ((TransferEvent) -> Unit)? = null
    private var port = 9528

    override suspend fun handleIntent(intent: Intent?) {
    }

    fun sendMessage(content: String) {
        send(TextPacket(content))
    }

    /**
     * The listener runs on Main, stamped with the local receive time. With no listener set, the
     * message is dropped.
     */
    override fun onReadFinished(channel: SocketChannel, packet: Packet) {
        launch(Dispatchers.Main) {
            listener?.invoke(MessageEvent(packet.text(), System.currentTimeMillis()))
        }
    }

    fun getListener(): ((TransferEvent) -> Unit)? {
        return listener
    }

    fun setListener(listener: ((TransferEvent) -> Unit)?) {
        this.listener = listener
    }

    override fun getPort(): Int {
        return this.port
    }
}
