/*
 * Lists language names in single-choice rows and checks the row whose code matches
 * selectedLanguage. A click makes that row's code the selection, redraws every row and passes the
 * code to onSelect. codes and names are parallel lists, so names must be at least as long as
 * codes.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Language names to pick from; the picked code is selectedLanguage and goes to onSelect. */
class LanguageAdapter(val codes: List<String>, val names: List<String>) : RecyclerView.Adapter<LanguageAdapter.Holder>() {
    var selectedLanguage = ""
    var onSelect: ((Any?) -> Any)? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun getItemCount() = codes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_single_choice, parent, false)
        // The platform single-choice layout's root is a CheckedTextView, which the bind step casts
        // to.
        return Holder(view as TextView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = names[position]
        (holder.text as CheckedTextView).isChecked = codes[position] == selectedLanguage
        holder.text.setOnClickListener(View.OnClickListener {
            // position is captured at bind time; notifyDataSetChanged rebinds every row, so each
            // listener stays current.
            selectedLanguage = codes[position]
            notifyDataSetChanged()
            onSelect?.invoke(selectedLanguage)
        })
    }
}
