// Stand-in for Crashlytics' internal worker checks (CrashlyticsWorkers.a/b/c); no Crashlytics here, they do nothing.
package com.google.firebase.crashlytics.internal.concurrency

object CrashlyticsWorkers {
    @JvmStatic fun a() {}

    @JvmStatic fun b() {}

    @JvmStatic fun c() {}
}
