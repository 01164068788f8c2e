/*
 * Gives Realm a migration callback whose migrate body changes nothing.
 */
package org.dalneria.sunghwanjo.smokegram.ui.activity

import io.realm.DynamicRealm
import io.realm.RealmMigration

class SmokegramMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    }
}
