/*
 * Fetches one random fact as JSON over HTTP and maps its fields into a FunFact. getRandom takes
 * the parsed object from fetchFunFact and fills the picture through getPicture, returning null
 * when no object came back.
 */
package com.vellemex.voicemessagereco.funFacts

import com.vellemex.voicemessagereco.OkHttpClientWrapper
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class FunFactsApi {

    fun getRandom(): FunFact? {
        val factJson = fetchFunFact()
        if(factJson != null) {
            val userName = factJson["from_name"].asString
            val userId = factJson["from_id"].asString
            val text = factJson["message"].asString
            val picture = getPicture(factJson)
            return FunFact(userName, userId, text, picture)
        }
        return null
    }

    /**
     * Any network failure, parse error or non-object body gives null instead of throwing.
     */
    private fun fetchFunFact() : JsonObject? {
        return try {
            val jsonString = OkHttpClientWrapper().get("https://api.funfacts.example/random_fact")
            val parser = JsonParser()
            return parser.parse(jsonString).asJsonObject
        } catch (e: Exception) { null }
    }

    /**
     * A missing or non-string full_picture gives an empty string, which FunFact then carries as
     * "no picture".
     */
    private fun getPicture(factJson: JsonObject) =
            try { factJson["full_picture"].asString }
            catch (e: Exception) {""}

}
