/*
 * Works out how long an Opus voice clip lasts, from Base64 text or raw bytes. The bytes are
 * written to a uniquely named file in the app's files directory so the platform metadata reader
 * can open it. The file is deleted whatever happens. If writing or reading throws, a size-based
 * estimate is returned instead.
 */
package com.vellemex.voicemessagereco.voiceRecognition

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Base64

import java.io.File
import java.util.UUID

class OpusFile private constructor(private val opusBytes: ByteArray, private val filesDir: File) {

    companion object {

        fun fromBase64(context: Context, opusBase64: String): OpusFile {
            return OpusFile(Base64.decode(opusBase64, Base64.NO_WRAP), context.filesDir)
        }

        fun fromBytes(context: Context, opusBytes: ByteArray): OpusFile {
            return OpusFile(opusBytes, context.filesDir)
        }


    }


    fun getDurationInMillis(): Long {
        val voiceFile = File(filesDir, "${UUID.randomUUID()}.opus")
        return try {
            voiceFile.writeBytes(opusBytes)
            extractDurationFromOpusFile(voiceFile)
        } catch (e: Exception) {
            opusBytesLengthToMillis(opusBytes.size)
        } finally {
            voiceFile.delete()
        }
    }

    private fun opusBytesLengthToMillis(opusBytesLength: Int): Long {
        // Integer division, so 8400 bytes gives 100 and anything under 84 bytes gives 0.
        return opusBytesLength.toLong() / 84
    }

    private fun extractDurationFromOpusFile(voiceFile: File): Long {
        val metaRetriever = MediaMetadataRetriever()
        try {
            metaRetriever.setDataSource(voiceFile.absolutePath)
            // A missing duration yields -1, which is returned as is and does not trigger the
            // size-based estimate.
            return metaRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: -1
        } finally {
            metaRetriever.release()
        }
    }
}
