package com.brarilor

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

import com.androidassistant.free.R
import com.tools.tools.ThemeUtils

/**
 * Shows the privacy policy text, opened from the settings screen.
 */
class PrivacyPolicyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyTheme(this)
        setTitle(R.string.settings_privacy)
        val text = TextView(this)
        text.setText(R.string.privacy_policy_text)
        val padding = resources.getDimensionPixelSize(R.dimen.size_15)
        text.setPadding(padding, padding, padding, padding)
        val scrollView = ScrollView(this)
        scrollView.addView(text)
        setContentView(scrollView)
    }
}
