/*
 * Runs a chat over MessageService. initViews starts the service with this screen's arguments and
 * binds to it. Once bound, each incoming MessageEvent is added to the list as a remote message.
 * The send button hands the text to the service and adds it as a local message. onDestroyView
 * clears the listener and unbinds, but does not stop the started service.
 */
package com.mob.lee.fastair.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.transfer.MessageEvent
import binder.ServiceBinder
import com.mob.lee.fastair.R
import com.mob.lee.fastair.model.Message
import com.mob.lee.fastair.service.MessageService
import ui.HostFragment

/**
 * Chat with the connected phone through MessageService, started with the connection arguments
 * this screen was given.
 */
class ChatFragment : HostFragment() {
    /**
     * A field of the fragment rather than of its view, so the messages stay for as long as the
     * fragment instance lives, even across a new view.
     */
    val adapter = MessageAdapter()
    private var service: MessageService? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Only a ServiceBinder whose service is a MessageService is used; any other binder
            // leaves service null.
            service = (binder as? ServiceBinder<*>)?.service as? MessageService
            // Any listener set earlier is replaced, and events other than MessageEvent are
            // ignored.
            service?.setListener { state ->
                if (state is MessageEvent) {
                    adapter.add(Message(state.content, Message.originRemote, date = state.date))
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_chat

    override fun initViews() {
        showTitle(R.string.menu_chat)
        view?.findViewById<RecyclerView>(R.id.chatList)?.let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // Missing arguments give an empty bundle. The service is started before it is bound, so it
        // is a started service and not only a bound one; BIND_AUTO_CREATE then makes the
        // connection.
        val intent = Intent(requireContext(), MessageService::class.java).putExtras(arguments ?: Bundle.EMPTY)
        requireContext().startService(intent)
        requireContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)
        val input = view?.findViewById<EditText>(R.id.chatInput)
        view?.findViewById<View>(R.id.chatSend)?.setOnClickListener {
            // Empty text is dropped. Otherwise the message is added to the list right after it is
            // handed to the service, without waiting for a reply, and the input is cleared.
            val content = input?.text?.toString() ?: ""
            if (content.isEmpty()) {
                return@setOnClickListener
            }
            service?.sendMessage(content)
            adapter.add(Message(content, Message.originLocal))
            input?.setText("")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed before unbinding, so the service no longer adds into this
        // adapter once the view is gone.
        service?.setListener(null)
        requireContext().unbindService(connection)
    }

    /**
     * A list of messages that only grows; add notifies only the new last row.
     */
    class MessageAdapter : RecyclerView.Adapter<MessageAdapter.Holder>() {
        val messages = ArrayList<Message>()

        fun add(message: Message) {
            messages.add(message)
            // E.g. after a third message, size is 3 and row 2 is inserted.
            notifyItemInserted(messages.size - 1)
        }

        override fun getItemCount() = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false) as TextView)

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = messages[position]
            holder.content.text = message.content
            // Sent messages sit on the right, received ones on the left.
            holder.content.gravity = if (Message.originLocal == message.from) Gravity.END else Gravity.START
        }

        class Holder(val content: TextView) : RecyclerView.ViewHolder(content)
    }
}
