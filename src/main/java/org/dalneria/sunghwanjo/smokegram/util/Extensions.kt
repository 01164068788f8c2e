/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex digits, restoring the leading zeros
 * that BigInteger drops.
 */
package org.dalneria.sunghwanjo.smokegram.util

import java.math.BigInteger
import java.security.MessageDigest

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}
