// Stand-in for bin.ghost.gho, the string-decoding helper over the native library yrf; it decodes nothing.
package bin.ghost

object gho {
    @JvmStatic fun z(enabled: Boolean) {}
}
