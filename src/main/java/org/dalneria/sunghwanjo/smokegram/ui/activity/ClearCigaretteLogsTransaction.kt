/*
 * Deletes every CigaretteLog object in one Realm transaction, reaching the database through the
 * given HomeActivity's realm.
 */
package org.dalneria.sunghwanjo.smokegram.ui.activity

import io.realm.Realm

import org.dalneria.sunghwanjo.smokegram.model.CigaretteLog

class ClearCigaretteLogsTransaction(private val activity: HomeActivity) : Realm.Transaction {
    override fun execute(realm: Realm) {
        activity.realm.delete(CigaretteLog::class.java)
    }
}
