/*
 * Shows the language picker. It records a screen view and builds the adapter from the two parallel
 * string arrays. It then routes selection and the done button to AdCallback and ClickDispatcher,
 * both with kind 10.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.all.social.video.downloader.R

class LanguageSelectFragment : Fragment() {
    /**
     * Set in onCreateView; reading it before then throws.
     */
    lateinit var binding: FragmentLanguageSelectBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        PreferenceStore.trackScreen("SelectLanguageScreenView")
        binding = FragmentLanguageSelectBinding.inflate(inflater, container, false)
        val adapter = LanguageAdapter(
            resources.getStringArray(R.array.shellb_language_codes).toList(),
            resources.getStringArray(R.array.shellb_language_names).toList()
        )
        // Called with the picked language code after each selection.
        adapter.onSelect = AdCallback(10, adapter, this)
        binding.languageList.layoutManager = LinearLayoutManager(requireContext())
        binding.languageList.adapter = adapter
        binding.doneButton.setOnClickListener(ClickDispatcher(this, 10))
        return binding.root
    }
}
