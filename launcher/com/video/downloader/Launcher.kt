/*
 * Runs the app's MainActivity under Robolectric and prints a text view of each new screen. The run
 * method builds the launch intent and optional saved state, then drives the main looper in a loop.
 * After each pass it calls describe, which walks the visible fragments and any showing dialog and
 * collects text through texts. main lets the class run outside a test runner.
 */
package com.video.downloader

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.video.downloader.activity.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.PrefsHelper

/**
 * The start: Robolectric plays the device. It creates VideoDownloaderApplication from the manifest,
 * launches MainActivity (with `-Dlink=...` as a shared link: ACTION_SEND + EXTRA_TEXT), runs the main
 * looper as a device would for `-Dseconds=` (default 20) and prints each screen that comes up.
 * `-Dreturning=true` starts as a later open (a language already chosen) instead of a first install.
 * It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun run() {
        // A blank or missing property means a plain launch with no shared link.
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        // The package in the component is the application id, which differs from the Kotlin
        // package of this file.
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.all.social.video.downloader", MainActivity::class.java.name)
        // Only the action changes, so the explicit component still picks MainActivity.
        if (link != null) intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        if (System.getProperty("returning") == "true") {
            // commit() writes synchronously, so the value is stored before setup() creates the
            // activity below.
            PrefsHelper.prefs(RuntimeEnvironment.getApplication()).edit().putString("pref_language_code", "en").commit()
        }
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the loop starts.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // A value that is not a whole number, such as "2.5", gives null and falls back to 20.
        val seconds = System.getProperty("seconds")?.toLongOrNull() ?: 20
        var last = ""
        // The loop is bounded by wall-clock time. Each pass advances the looper's clock by 200 ms
        // but sleeps only 50 ms of real time, so the app's clock can run ahead of real time. With
        // the default of 20, end is now plus 20000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val screen = describe(controller.get())
            // Printing only on change keeps repeated identical frames out of the output.
            if (screen != last) {
                println("---- screen ----\n$screen")
                last = screen
            }
            Thread.sleep(50)
        }
    }

    private fun describe(activity: FragmentActivity): String {
        val out = StringBuilder("activity ${activity.javaClass.simpleName}\n")
        // Recurses into child fragment managers, indenting one level per depth. Fragments that are
        // not added or are hidden, and everything under them, are skipped.
        fun fragments(fm: FragmentManager, depth: Int) {
            for (f: Fragment in fm.fragments) {
                if (!f.isAdded || f.isHidden) continue
                out.append("  ".repeat(depth)).append("fragment ${f.javaClass.simpleName}\n")
                // A DialogFragment's content lives in its dialog's window, not in f.view, so its
                // decor view is walked instead.
                val view = if (f is DialogFragment) f.dialog?.window?.decorView else f.view
                view?.let { texts(it, out, "  ".repeat(depth + 1)) }
                fragments(f.childFragmentManager, depth + 1)
            }
        }
        fragments(activity.supportFragmentManager, 1)
        // Dialogs not owned by a fragment are found through the shadow, which returns only the
        // most recent dialog.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            out.append("  dialog\n")
            dialog.window?.decorView?.let { texts(it, out, "    ") }
        }
        return out.toString()
    }

    private fun texts(view: View, out: StringBuilder, indent: String) {
        // isShown is false when this view or any ancestor is not visible, so invisible subtrees
        // are pruned.
        if (!view.isShown) return
        // Buttons and edit fields are TextView subclasses, so their text is listed too.
        if (view is TextView && !view.text.isNullOrBlank()) out.append(indent).append('"').append(view.text).append("\"\n")
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out, indent)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only when the test run succeeded. Any failure traces are printed
            // first.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
