// Stand-in for the Firebase Sessions component's main module providers (b, d); no sessions service here.
package com.google.firebase.sessions

import android.content.Context

interface FirebaseSessionsComponent {
    interface MainModule {
        companion object {
            fun b(context: Context): Any = context

            fun d(context: Context): Any = context.applicationContext ?: context
        }
    }
}
