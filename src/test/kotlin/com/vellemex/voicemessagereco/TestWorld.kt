/*
 * Keeps one NetworkStandIn for the whole test JVM, reconfigured by each online call. It also keeps
 * a temp folder of voice files, each made once per name and reused by later tests.
 */
package com.vellemex.voicemessagereco

import standin.NetworkStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/** The network stand-in as the tests' network, and voice messages made by espeak-ng and opusenc. */
object TestWorld {
    private var standIn: NetworkStandIn? = null
    private val dir = Files.createTempDirectory("voices").toFile()

    fun online(country: String = "US", failScriby: Boolean = false, factsFile: File? = null) {
        // A server is started only when none runs; a reused one still gets the new country,
        // failScriby and factsFile below.
        val it = standIn ?: NetworkStandIn(country).start().also { standIn = it }
        it.country = country
        it.failScriby = failScriby
        it.factsFile = factsFile
        // Called every time because a server started after offline listens on a new port.
        it.useAsProxy()
    }

    /** The server stops; the proxy settings still point at it. */
    fun offline() {
        standIn?.stop()
        standIn = null
    }

    fun speech(text: String): File = opus(text.hashCode().toString()) { wav ->
        listOf("espeak-ng", "-v", "en-us", "-w", wav.path, text)
    }

    /** A WAV of silence, 16 kHz mono 16-bit, made here. */
    fun silence(seconds: Int): File = opus("silence$seconds") { wav ->
        val data = seconds * 32000
        // For 125 seconds, data is 125 × 32000 = 4000000 bytes. The RIFF size field is 36 +
        // 4000000, since the 44-byte header less its first 8 bytes leaves 36.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        wav.writeBytes(header.array() + ByteArray(data))
        // Null, because the WAV is already written here and no command runs before opusenc.
        null
    }

    private fun opus(name: String, makeWav: (File) -> List<String>?): File {
        val opus = File(dir, "$name.opus")
        if (!opus.exists()) {
            val wav = File(dir, "$name.wav")
            makeWav(wav)?.let { run(it) }
            run(listOf("opusenc", "--quiet", wav.path, opus.path))
        }
        return opus
    }

    private fun run(command: List<String>) =
            check(ProcessBuilder(command).inheritIO().start().waitFor() == 0) { "failed: $command" }
}
