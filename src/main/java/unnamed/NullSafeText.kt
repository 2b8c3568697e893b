/*
 * Text helpers that treat a null string as empty, so trim and startsWith never throw on null.
 */
package unnamed

object NullSafeText {
    @JvmStatic fun trim(s: String?): CharSequence = s.orEmpty().trim()

    @JvmStatic fun startsWith(s: String?, prefix: String, ignoreCase: Boolean): Boolean = s.orEmpty().startsWith(prefix, ignoreCase)

    @JvmStatic fun isEmptyText(s: CharSequence?): Boolean = s.isNullOrEmpty()
}
