/*
 * Builds an alert dialog from the reach-limit layout, with text chosen by flag. Flag 1 shows the
 * premium-quality title, a message naming the download item, and relabelled buttons. Any other
 * flag shows the daily-limit message with the free_daily_download remote value filled in. The
 * close, watch-ads and remove-ads buttons get ReachLimitClickListener codes 0, 1 and 2.
 */
package unnamed

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R

class ReachLimitDialogFragment(
    val downloadItem: DownloadItem? = null,
    val flag : Int = 0
) : DialogFragment() {

    /**
     * Assigned in onCreateDialog. Reading it before then throws.
     */
    lateinit var bind: DialogReachLimitBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        bind = DialogReachLimitBinding.inflate(
            layoutInflater,
            R.layout.dialog_reach_limit_daily_download,
            null,
            false
        )
        val build: AlertDialog.Builder = AlertDialog.Builder(
            requireContext(), theme
        )
        build.setView(bind.root)

        val isPremium = flag == 1

        if (isPremium) {
            bind.titleText.setText(R.string.premium_quality_title)
            // A null item or a null title puts an empty string into the message.
            bind.messageText.text = getString(R.string.premium_quality_msg, downloadItem?.title ?: "")
            bind.watchAdsLabel.setText(R.string.watch_ads_button_label)
            bind.removeAdsLabel.setText(R.string.settings_remove_ads)
        } else {
            // This branch keeps the layout's own title and labels. It replaces the
            // {{limit_daily_download}} placeholder with the remote integer, so 3 becomes "3".
            bind.messageText.text = resources.getString(R.string.reach_limit_daily_download_msg)
                .replace(
                    "{{limit_daily_download}}",
                    RemoteConfig.getInt("free_daily_download")
                        .toString()
                )
        }

        bind.closeButton.setOnClickListener(ReachLimitClickListener(this, 0))

        bind.watchAdsButton.setOnClickListener(ReachLimitClickListener(this, 1))

        bind.removeAdsButton.setOnClickListener(ReachLimitClickListener(this, 2))

        return build.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The dialog is null until it has been created, and the ?. calls skip the background
        // change then. Otherwise the window gets a transparent background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

}
