/** Stand-in for Realm's DynamicRealm: the type RealmMigration receives; nothing is called on it. */
package io.realm;

public class DynamicRealm {
}
