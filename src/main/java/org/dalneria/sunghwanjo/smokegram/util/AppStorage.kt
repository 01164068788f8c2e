/*
 * Reads and writes one boolean in the app's private shared preferences under a fixed key,
 * defaulting to false until setPurchasedRemoveAds stores a value; apply() updates the in-memory
 * value at once and writes to disk in the background.
 */
package org.dalneria.sunghwanjo.smokegram.util

import android.content.Context

import org.dalneria.sunghwanjo.smokegram.constants.PreferencesValue

/**
 * Whether ad removal was bought, kept in the app's preferences.
 */
class AppStorage(context: Context) {
    private val pref = context.getSharedPreferences(PreferencesValue.PREF_NAME, Context.MODE_PRIVATE)

    fun purchasedRemoveAds(): Boolean = pref.getBoolean(PURCHASED_REMOVE_ADS, false)

    fun setPurchasedRemoveAds(purchased: Boolean) {
        pref.edit().putBoolean(PURCHASED_REMOVE_ADS, purchased).apply()
    }

    companion object {
        private const val PURCHASED_REMOVE_ADS = "purchased_remove_ads"
    }
}
