/*
 * Robolectric tests of the app's launch paths and navigation. They cover the first-open language
 * and tutorial flow, and shared and pushed links reaching Home's input. They also cover a long
 * absence showing the reload screen before Home, back handling with and without the quit dialog,
 * and theme and language changes from Settings. Helpers start MainActivity with a stored language,
 * advance the main looper, assert by tag which fragment is current, and leave and return through
 * the activity controller.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter, so each use fetches the main looper's shadow afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val link = "https://www.xvideos.com/video12345678/a_title"

    @Before
    fun noStartedActivitiesFromEarlierTests() {
        // AppLifecycle is process-wide; activities other tests left started would hide the app's return.
        AppLifecycle::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 0)
    }

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN), language: String? = "en"): ActivityController<MainActivity> {
        // Writing a language first makes start reach Home. With null nothing is written, and the
        // first-open tests then expect the language screen.
        if (language != null) PrefsHelper.prefs(RuntimeEnvironment.getApplication()).edit().putString("pref_language_code", language).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Eleven seconds of looper time let timed work posted during launch run before a test
        // looks at the screen.
        looper.idleFor(Duration.ofSeconds(11))
        return controller
    }

    private fun shared(url: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)

    private fun MainActivity.shown(tag: String): Fragment {
        val f = supportFragmentManager.findFragmentByTag(tag)
        // The fragment must be found, resumed and current at once; the message names the fragment
        // that is actually current.
        assertTrue("$tag shown, current ${currentFragment?.tag}", f != null && f.isResumed && f === currentFragment)
        return f!!
    }

    private fun MainActivity.home() = shown("FragmentHome") as HomeFragment

    private fun MainActivity.settings(): Fragment {
        home().binding.settingsButton.performClick()
        looper.idle()
        return shown("FragmentSettings")
    }

    /** The link in Home's input; waits for its lookup (no site here) to end so that it cannot outlive the test. */
    private fun MainActivity.homeLink(): String {
        val home = home()
        val lookup = ViewModelProvider(home).get(HomeViewModel::class.java).liveData
        // Each round in which the lookup still holds a value sleeps 10 ms and drains the looper.
        // After at most 500 rounds, about 5 s, the input is read anyway.
        repeat(500) { if (lookup.value != null) { Thread.sleep(10); looper.idle() } }
        return home.binding.urlInput.getText()
    }

    /** Leaves the app for [seconds] and comes back (with [intent] delivered on the way, if any). */
    private fun ActivityController<MainActivity>.returnAfter(seconds: Long, intent: Intent? = null) {
        // The app goes to the background, time passes on the looper, and the intent, if any, is
        // delivered before resume.
        pause().stop()
        looper.idleFor(Duration.ofSeconds(seconds))
        restart()
        if (intent != null) newIntent(intent)
        resume()
        looper.idle()
    }

    @Test
    fun firstOpenGoesThroughLanguageAndTutorialToHome() {
        val activity = start(language = null).get()
        val language = activity.shown("SelectLanguageFragment") as LanguageSelectFragment
        val list = language.binding.languageList
        // Picks the third language in the list; the check below compares the stored code with the
        // adapter's code at the same position.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        language.binding.doneButton.performClick()
        looper.idle()
        assertEquals((list.adapter as LanguageAdapter).codes[2], PrefsHelper.prefs(activity).getString("pref_language_code", ""))
        // The screens that follow show their texts in the language picked (Français), then in Deutsch picked from Settings.
        fun Fragment.shows(vararg texts: String) = texts.forEach { text ->
            val found = ArrayList<View>().also { requireView().findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            // A text counts only if a shown TextView holds exactly that text, not merely a view
            // whose text contains it.
            assertTrue("$tag shows $text", found.any { it.isShown && (it as TextView).text.toString() == text })
        }
        activity.shown("FragmentTutorial").shows("Comment télécharger", "J'ai compris")
        activity.shown("FragmentTutorial").requireView().findViewById<View>(R.id.tutorialNext).performClick()
        looper.idle()
        // Leaving the tutorial on a first open lands on Home with isFirstOpen set.
        assertTrue(activity.home().requireArguments().getBoolean("isFirstOpen"))
        activity.home().shows("Historique", "Paramètres", "Télécharger")
        activity.settings().shows("Paramètres", "Langue", "Couleur du thème")
        activity.shown("FragmentSettings").requireView().findViewById<View>(R.id.settingsLanguage).performClick()
        looper.idle()
        val again = activity.shown("SelectLanguageFragment") as LanguageSelectFragment
        again.shows("Choisir la langue", "Terminé")
        // The fourth entry switches to the next language checked below.
        again.binding.languageList.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        again.binding.doneButton.performClick()
        looper.idle()
        activity.shown("FragmentSettings").shows("Einstellungen", "Sprache", "Designfarbe")
        // Back from Settings returns to Home, now also in the new language.
        activity.onBackPressedDispatcher.onBackPressed()
        looper.idle()
        activity.home().shows("Verlauf", "Einstellungen", "Herunterladen")
        activity.home().binding.tutorialButton.performClick()
        looper.idle()
        activity.shown("FragmentTutorial").shows("So lädst du herunter", "Verstanden")
    }

    @Test
    fun tutorialShowsTheOnboardingNativeAdButNotToPremium() {
        val activity = start(language = null).get()
        val language = activity.shown("SelectLanguageFragment") as LanguageSelectFragment
        language.binding.languageList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        language.binding.doneButton.performClick()
        looper.idle()
        val tutorial = activity.shown("FragmentTutorial").requireView()
        // The native ad view is the layout's first child, and a visible call-to-action button
        // shows that it was filled.
        val ad = tutorial.findViewById<ViewGroup>(R.id.nativeAdViewLayout).getChildAt(0)
        assertEquals(View.VISIBLE, ad.findViewById<View>(R.id.ad_call_to_action).visibility)
        tutorial.findViewById<View>(R.id.tutorialNext).performClick()
        looper.idle()
        // After the ad-removal purchase, reopening the tutorial leaves the ad layout empty.
        activity.billingManager!!.billingClient.completePurchaseForTest("subs.remove_ads_weekly")
        looper.idle()
        activity.home().binding.tutorialButton.performClick()
        looper.idle()
        assertEquals(0, activity.shown("FragmentTutorial").requireView().findViewById<ViewGroup>(R.id.nativeAdViewLayout).childCount)
    }

    @Test
    fun returningStartWithSharedLinkShowsItOnHome() {
        // The shared link arrives in the launching intent.
        val activity = start(shared(link)).get()
        assertEquals(link, activity.homeLink())
    }

    @Test
    fun pushLinkWhileRunningReachesHome() {
        val controller = start()
        // A push is recognised by its message id extra, and the link travels in gid.download_url.
        controller.newIntent(Intent().putExtra("google.message_id", "1").putExtra("gid.download_url", link))
        looper.idle()
        assertEquals(link, controller.get().homeLink())
    }

    @Test
    fun timedOutReturnReloadsThenGoesHomeNotBackToSettings() {
        val controller = start()
        controller.get().settings()
        // Being away 2701 s brings the reload screen; 4 s later Home shows, not the Settings
        // screen that was open before.
        controller.returnAfter(2701)
        controller.get().shown("FragmentReloadApp")
        looper.idleFor(Duration.ofSeconds(4))
        controller.get().home()
    }

    @Test
    fun linkSharedOnTimedOutReturnWaitsForReloadThenReachesHome() {
        val controller = start()
        // The link comes with the return and is held until the reload screen has passed.
        controller.returnAfter(2701, shared(link))
        controller.get().shown("FragmentReloadApp")
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(link, controller.get().homeLink())
    }

    @Test
    fun settingsOpensFromHomeAndBackReturnsThenLeavesOrAsksToQuit() {
        val activity = start().get()
        activity.settings()
        activity.onBackPressedDispatcher.onBackPressed()
        looper.idle()
        activity.home()
        activity.onBackPressedDispatcher.onBackPressed()
        looper.idle()
        // Without the remote flag, back from Home finishes the activity directly.
        assertTrue(activity.isFinishing)

        // Turning on exit_confirm_popup in the local config prefs makes a fresh start ask before
        // quitting.
        RemoteConfig.localPrefs!!.edit().putBoolean("exit_confirm_popup", true).commit()
        val asking = start().get()
        asking.home()
        // Presses back and returns the quit dialog found by its tag, so each attempt calls it
        // once.
        val quit = {
            asking.onBackPressedDispatcher.onBackPressed()
            looper.idle()
            (asking.supportFragmentManager.findFragmentByTag("PopupConfirmQuit") as QuitConfirmDialog).dialog as AlertDialog
        }
        // The negative button keeps the app on Home; the positive one then finishes it.
        quit().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        looper.idle()
        asking.home()
        assertTrue(!asking.isFinishing)
        quit().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertTrue(asking.isFinishing)
    }

    @Test
    fun themeColourFromSettingsRecreatesOnSettingsInThatTheme() {
        val controller = start()
        // Choosing a theme recreates the activity on Settings with AppTheme1.
        controller.get().settings().requireView().findViewById<View>(R.id.settingsTheme).performClick()
        looper.idle()
        controller.get().shown("FragmentSettings")
        assertEquals(R.style.AppTheme1, controller.get().themeResId)
    }

    @Test
    fun settingsLanguageEntryAppliesPickAndReturnsToSettings() {
        val activity = start().get()
        activity.settings().requireView().findViewById<View>(R.id.settingsLanguage).performClick()
        looper.idle()
        val language = activity.shown("SelectLanguageFragment") as LanguageSelectFragment
        val code = (language.binding.languageList.adapter as LanguageAdapter).codes[2]
        language.binding.languageList.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        language.binding.doneButton.performClick()
        looper.idle()
        activity.shown("FragmentSettings")
        // Only the language part of the code is compared, so a code such as pt-BR is checked as
        // pt.
        assertEquals(code.substringBefore('-'), activity.resources.configuration.locales[0].language)
    }
}
