package com.vellemex.voicemessagereco.funFacts

import android.annotation.SuppressLint
import android.app.Activity
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vellemex.voicemessagereco.R
import com.vellemex.voicemessagereco.language.LangPrefs
import com.crashlytics.android.Crashlytics
import com.squareup.picasso.Picasso

/**
 * A view for fun facts
 */
class FunFactsView(private val container: ViewGroup) {

    /**
     * Put a random fun fact in
     * the given container
     */
    fun putInContainer() {
        try {
            container.removeAllViews()
            // Replaces any earlier reload listener, so taps do nothing while a fact loads.
            container.setOnClickListener {  }
            RandomFactTask { funFact ->  onFactReceived(funFact) }.execute()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    // we only show fun facts in hebrew at this time
    private fun isHebrew() = LangPrefs(container.context).preferredLocale.country.toLowerCase() == "il"

    private fun onFactReceived(funFact: FunFact) {
        val factView = createFactView(funFact)
        container.addView(factView)
        // Tapping a shown fact clears it and loads another.
        container.setOnClickListener { FunFactsView(container).putInContainer() }
    }

    private fun createFactView(funFact: FunFact): View {
        // Requires the container's context to be an Activity. Otherwise the cast throws, and
        // onPostExecute logs it.
        val inflater = (container.context as Activity).layoutInflater
        val factView = inflater.inflate(R.layout.unimportant_fact, container, false)
        val factCredit = factView.findViewById<TextView>(R.id.fact_credit)
        factCredit.text = container.context.getString(R.string.unimportant_facts_credit, funFact.userName)
        val factContents = factView.findViewById<TextView>(R.id.content)
        factContents.text = funFact.text
        Picasso.with(container.context)
                // An empty URL is no picture: Picasso loads nothing for null, and throws for "".
                .load(funFact.pictureUrl.takeIf { it.isNotEmpty() })
                .into(factView.findViewById(R.id.fact_picture) as ImageView)
        return factView
    }

    @SuppressLint("StaticFieldLeak")
    private inner class RandomFactTask(private val factReceivedListener: (FunFact) -> Any) : AsyncTask<Void, FunFact, FunFact>() {

        /**
         * Runs off the main thread, where the network request is allowed. Facts are shown only for
         * Hebrew; the check may look the IP up, so it runs here too, and other locales get none.
         */
        override fun doInBackground(vararg p: Void?): FunFact? = if (isHebrew()) FunFactsApi().getRandom() else null

        /**
         * A null fact leaves the container empty and without a reload listener.
         */
        override fun onPostExecute(funFact: FunFact?) {
            if(funFact != null) {
                try {
                    factReceivedListener(funFact)
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }
            }
        }
    }

}
