/*
 * Reports whether the running VM loads multiple dex files natively, by parsing java.vm.version;
 * install does nothing.
 */
package unnamed

import android.app.Application
import java.io.File

object MultiDexSupport {
    val isVmMultiDexCapable: Boolean
        get() {
            val parts = System.getProperty("java.vm.version")?.split(".") ?: return false
            val major = parts.getOrNull(0)?.toIntOrNull() ?: return false
            val minor = parts.getOrNull(1)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            // For example, "2.1.0" gives major 2 and minor 1, so true; "1.6.0" gives false; a
            // major that cannot be parsed gives false.
            return major > 2 || (major == 2 && minor >= 1)
        }

    // Every supported VM (API 24+) loads secondary dex files itself; there is nothing to patch.
    fun install(app: Application, sourceApk: File, dataDir: File) {}
}
