package binder

import android.app.Service
import android.os.Binder

/** Hands the bound service itself to the screen that binds it. */
class ServiceBinder<T : Service>(val service: T) : Binder()
