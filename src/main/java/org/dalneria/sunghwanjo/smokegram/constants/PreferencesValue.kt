/*
 * Names the shared-preferences file and one key stored in it.
 */
package org.dalneria.sunghwanjo.smokegram.constants

object PreferencesValue {
    val PREF_NAME = "smokegram_preferences"
    val REVIEW_PLAYSTORE = "review_playstore"
}
