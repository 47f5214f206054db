package com.vellemex.voicemessagereco

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * The about screen, opened from the main menu: the app's name and what it does.
 */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
