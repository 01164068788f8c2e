/*
 * Prepares the app process: MultiDex is installed when the base context is attached, and on
 * creation Realm is initialised and the configuration below becomes its default.
 */
package org.dalneria.sunghwanjo.smokegram

import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import io.realm.Realm
import io.realm.RealmConfiguration

import org.dalneria.sunghwanjo.smokegram.ui.activity.SmokegramMigration

class SmokegramApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        Realm.init(applicationContext)
        Realm.setDefaultConfiguration(realmConfig)
    }

    /**
     * Builds a fresh configuration on each access: the "smokegram.realm" file, UI-thread writes
     * allowed, and schema version 0 paired with SmokegramMigration.
     */
    val realmConfig: RealmConfiguration
        get() = RealmConfiguration.Builder()
                .name("smokegram.realm")
                .allowWritesOnUiThread(true)
                .schemaVersion(0).migration(SmokegramMigration()).build()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
