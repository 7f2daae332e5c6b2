/*
 * Runs an HTTP server inside an Android service that is started by an intent carrying a port and a
 * restart flag. onStartCommand builds a server when none exists. When a restart is asked, it first
 * stops the old server without stopping the service. When the server reports it started, running
 * is posted true and the service enters the foreground with a notification. Stopping posts false,
 * leaves the foreground state and, by default, ends the service, whose coroutine scope is
 * cancelled in onDestroy.
 */
package com.mob.lee.fastair.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.lifecycle.MutableLiveData

import binder.ServiceBinder

import handler.DownloadHandler
import handler.FileHandler
import handler.HomeHandler
import handler.MessageHandler
import handler.StaticHandler
import handler.UploadHandler

import http.HttpServer

import server.ServerListener

import java.net.InetSocketAddress

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import com.mob.lee.fastair.R

class HostService : Service(), CoroutineScope {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; the whole context
     * is cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
    private var server: HttpServer? = null
    /**
     * Set only with postValue from server callbacks and stopServer, so it can be written from any
     * thread; it holds no value before the first post.
     */
    val running = MutableLiveData<Boolean>()

    companion object ServiceLauncher {
        // A null context returns before any intent is built, so nothing starts.
        fun start(context: Context?, port: Int = 9527, restart: Boolean = false) {
            val intent = Intent(context ?: return, HostService::class.java)
            intent.putExtra("port", port)
            intent.putExtra("restart", restart)

            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return ServiceBinder(this)
    }

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.createChannel(this, "local_host", "local_host")
    }

    override fun onDestroy() {
        super.onDestroy()
        stopServer()
        coroutineContext.cancel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // A null intent, as on a system restart of the service, falls back to port 9527 and no
        // restart.
        val port = intent?.getIntExtra("port", 9527) ?: 9527
        val restartHost = intent?.getBooleanExtra("restart", false) ?: false
        Log.d("HostService", "-------Start Host with port = $port,restart = $restartHost")
        // A repeat start without the restart flag leaves the running server as it is and ignores
        // the new port.
        if (server == null) {
            startServer(port)
        } else if (restartHost) {
            // stopServer also leaves the foreground state before the new server is built; the
            // service itself keeps running.
            stopServer(false)
            startServer(port)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    fun startServer(port: Int) {
        // The listener is set before start so the onStarted callback cannot be missed.
        val httpServer = HttpServer(this).also {
            it.setServerListener(object : ServerListener {
                override fun onStarted() {
                    running.postValue(true)
                    // Uses the channel created in onCreate; the notification id 9528 is also its
                    // PendingIntent request code.
                    NotificationHelper.startForegroundNotification(
                        this@HostService,
                        "local_host",
                        9528
                    ) {
                        setContentTitle(getString(R.string.server_runing))
                    }
                }

                override fun onStopped() {
                    running.postValue(false)
                }

            })
        }
        // Assigned before start so that stopServer can reach this instance as soon as it exists.
        server = httpServer
        httpServer.start(InetSocketAddress(port))
        httpServer.addHandler(HomeHandler(this))
        // FileHandler alone is given the server's own context as well as the service.
        httpServer.addHandler(FileHandler(httpServer.serverContext(), this))
        httpServer.addHandler(UploadHandler(this))
        httpServer.addHandler(StaticHandler())
        httpServer.addHandler(DownloadHandler(this))
        httpServer.addHandler(MessageHandler(this))
    }

    /**
     * Runs even with no server, always leaving the foreground state and, unless told otherwise,
     * stopping the service.
     */
    fun stopServer(stopService: Boolean = true) {
        server?.also {
            it.stop()
            running.postValue(false)
        }
        // Cleared even when already null, so the next onStartCommand builds a fresh server.
        server = null
        // API 24 and later take the flag form, earlier ones the boolean; both also remove the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
        if (stopService) {
            stopSelf()
        }
    }
}
