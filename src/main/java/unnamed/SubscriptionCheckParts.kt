/*
 * Small contracts and holders used around codec selection, encoder creation, byte windows and
 * data-store corruption handling. CodecListSource exposes the platform codec list and
 * secure-decoding checks. FrameWriterFactory turns an EncoderParams into a FrameWriter, and
 * EncoderImpl carries the same five values. The objects each hold one shared instance: an atomic
 * byte-array slot, a hex digit table, a StateHolder and the sole Constants instance.
 */
package unnamed

import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import androidx.datastore.core.CorruptionException
import java.util.concurrent.atomic.AtomicReference

/** The platform codec list as the codec selection reads it. */
interface CodecListSource {
    fun getCodecCount(): Int
    fun getCodecInfoAt(i: Int): MediaCodecInfo
    fun isSecurePlayback(codec: String, mime: String, caps: MediaCodecInfo.CodecCapabilities?): Boolean
    fun isSecureSupported(mime: String, caps: MediaCodecInfo.CodecCapabilities?): Boolean
    fun secureDecodersExplicit(): Boolean
}

class EncoderParams(
    val codecInfo: MediaCodecInfo,
    val mediaFormat: MediaFormat,
    val format: Any?,
    val surface: Surface?,
    val crypto: MediaCrypto?
)

interface FrameWriter

interface FrameWriterFactory {
    fun createEncoder(p: EncoderParams): FrameWriter
}

/** The encoder createEncoder hands back: the codec and what it is to be configured with. */
class EncoderImpl(
    val codecInfo: MediaCodecInfo,
    val mediaFormat: MediaFormat,
    val format: Any?,
    val surface: Surface?,
    val crypto: MediaCrypto?
) : FrameWriter

interface InstanceFactory {
    fun createState(): Any
}

class StateHolder

class ArraySlice {
    /**
     * A window onto data. offset and limit are plain fields with no checks, so whoever sets them
     * keeps them within data's bounds.
     */
    @JvmField
    var data: ByteArray = ByteArray(0)
    @JvmField
    var offset: Int = 0
    @JvmField
    var limit: Int = 0
}

object GifUtils {
    @JvmField
    val bufferRef = AtomicReference<ByteArray>()
}

object UrlEncoding {
    /**
     * Index n, from 0 to 15, gives the uppercase hex digit for n.
     */
    @JvmField
    val HEX_DIGITS = "0123456789ABCDEF".toCharArray()
}

object SharedStateHolder {
    @JvmField
    val shared = StateHolder()
}

class Constants private constructor() {
    companion object {
        @JvmField
        val instance = Constants()
    }
}

/** What a data store does with a corrupt file: a replacement value, or a rethrow. */
interface CorruptionRecovery {
    fun handleCorruption(e: CorruptionException): Any
}
