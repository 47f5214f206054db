package com.vellemex.voicemessagereco

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Turns a Serializable into a String that SharedPreferences can hold (Java serialization in
 * Base64), and back.
 */
object ObjectSerializer {

    fun serialize(obj: Serializable): String {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(obj) }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    fun deserialize(str: String?): Any? =
            ObjectInputStream(ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP))).use { it.readObject() }
}
