/*
 * Device stand-in: Android's MediaMetadataRetriever as Robolectric plays it knows no file's
 * duration. This shadow reads an Ogg Opus file's duration from the file itself: the last page's
 * granule position less the OpusHead pre-skip, at 48 kHz. Other files and keys give null, as the
 * retriever does when it finds no such metadata. Registered in robolectric.properties.
 */
package standin

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Implements(MediaMetadataRetriever::class)
class OggOpusMetadataRetriever {
    private var path: String? = null

    @Implementation
    fun setDataSource(path: String) {
        this.path = path
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return null
        val bytes = ByteBuffer.wrap(File(path ?: return null).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var preSkip = -1
        var lastGranule = -1L
        var page = 0
        while (page + 27 <= bytes.limit() && bytes.getInt(page) == OGG_CAPTURE) {
            val segments = bytes.get(page + 26).toInt() and 0xff
            val data = page + 27 + segments
            if (preSkip < 0) {
                if (data + 12 > bytes.limit() || bytes.getLong(data) != OPUS_HEAD) return null
                preSkip = bytes.getShort(data + 10).toInt() and 0xffff
            }
            lastGranule = bytes.getLong(page + 6)
            page = data + (0 until segments).sumOf { bytes.get(page + 27 + it).toInt() and 0xff }
        }
        if (preSkip < 0 || lastGranule < 0) return null
        return ((lastGranule - preSkip) * 1000 / 48000).toString()
    }

    companion object {
        private const val OGG_CAPTURE = 0x5367674f // "OggS", read little-endian
        private const val OPUS_HEAD = 0x646165487375704fL // "OpusHead", read little-endian
    }
}
