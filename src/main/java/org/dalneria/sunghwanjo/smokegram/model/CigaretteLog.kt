/*
 * Realm entity for one cigarette log entry, with a Long primary key and its creation time.
 */
package org.dalneria.sunghwanjo.smokegram.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class CigaretteLog (@PrimaryKey var id: Long = 0
                        , var created: Date? = null) : RealmObject()
