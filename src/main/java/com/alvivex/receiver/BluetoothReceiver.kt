/*
 * Normalises a MAC address by stripping separators and spaces, then uppercasing.
 */
package com.alvivex.receiver

import java.util.Locale

private fun cleanMac(mac: String): String {
    return mac.replace(":", "")
        .replace("-", "")
        .replace(" ", "")
        .trim()
        .uppercase(Locale.ROOT)
}
