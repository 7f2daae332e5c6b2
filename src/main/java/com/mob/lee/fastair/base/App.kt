/*
 * Application class that calls MultiDex.install after the base onCreate.
 */
package com.mob.lee.fastair.base

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

class App : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)
    }
}
