/*
 * Holds one fact's author name and id, its text and its picture URL.
 */
package com.vellemex.voicemessagereco.funFacts

data class FunFact(
        val userName: String,
        val userId: String,
        val text: String,
        val pictureUrl: String
)
