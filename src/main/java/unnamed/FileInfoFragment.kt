/*
 * Shows one DownloadItem held in itemLiveData, seeded from the constructor argument, which may be
 * null. Each value the view-lifetime observer receives, null included, goes to AdCallback kind 1
 * together with this fragment and the download queue, and the rename button goes to
 * ClickDispatcher kind 1.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/** Name, size, duration, codec and resolution of a finished download, with rename. */
class FileInfoFragment(val item: DownloadItem? = null) : Fragment() {
    lateinit var binding: FragmentFileInfoBinding
    val itemLiveData = MutableLiveData<DownloadItem?>(item)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFileInfoBinding.inflate(inflater, container, false)
        binding.renameButton.setOnClickListener(ClickDispatcher(this, 1))
        val queue = AppContainer.getInstance().downloadQueue()
        itemLiveData.observe(viewLifecycleOwner, Observer { AdCallback(1, this, queue).invoke(it) })
        return binding.root
    }
}
