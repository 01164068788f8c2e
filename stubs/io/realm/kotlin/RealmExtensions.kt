/** Stand-in for Realm's Kotlin extensions: reified where() and createObject(). */
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

inline fun <reified T : RealmObject> Realm.where(): RealmQuery<T> = where(T::class.java)

inline fun <reified T : RealmObject> Realm.createObject(primaryKeyValue: Any?): T =
        createObject(T::class.java, primaryKeyValue)
