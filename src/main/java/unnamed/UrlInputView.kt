/*
 * A compound view made of the URL field and a paste button.
 */
package unnamed

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.all.social.video.downloader.R

class UrlInputView(context: Context, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet) {
    val editText: EditText

    init {
        inflate(context, R.layout.view_url_input, this)
        // Looked up only after inflate has attached the layout to this view; before that the field
        // would not be found.
        editText = findViewById(R.id.etUrl)
    }

    fun setOnPasteClickListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.btnInputPaste).setOnClickListener(listener)
    }

    fun setText(text: String?) = editText.setText(text)

    /**
     * Trims, so spaces or line breaks around a pasted link are dropped.
     */
    fun getText(): String = editText.text.toString().trim()
}
