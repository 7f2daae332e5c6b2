package com.mob.lee.fastair.base

import k0.a_2
import k0.b_2

class App : b_2() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs once per process. This call comes after the superclass's own
        // setup.
        a_2.l(this)
    }
}
