// Stand-in for AppLovin SDK internals (com.applovin.impl) whose click handlers the app invokes; no network, they do nothing.
package com.applovin.impl

import android.view.View

class j1 {
    companion object {
        @JvmStatic
        fun a(ad: j1, view: View) {}
    }
}

class r1 {
    companion object {
        @JvmStatic
        fun e(ad: r1, view: View) {}
    }
}

class z0 {
    companion object {
        @JvmStatic
        fun g(ad: z0, view: View) {}
    }
}
