/*
 * Stores settings for two cars and one motion detection switch in the shared Preferences
 * DataStore. Each property is a Flow that maps every new DataStore snapshot to one stored value. A
 * missing key reads as an empty string, or as true for the switch. Each save function runs one
 * atomic edit, so a car's display name, Bluetooth name and MAC change together and readers see
 * them in one emission.
 */
package com.alvivex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one Preferences DataStore, shared by every PreferenceManager. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class PreferenceManager(private val context: Context) {

    companion object {
        /**
         * These key strings are the names stored on disk, so renaming one leaves values saved
         * under the old name unread.
         */
        val SUBARU_DISPLAY_NAME = stringPreferencesKey("subaru_display_name")
        val SUBARU_BT_NAME      = stringPreferencesKey("subaru_bt_name")
        val SUBARU_BT_MAC       = stringPreferencesKey("subaru_bt_mac")

        val TALISMAN_DISPLAY_NAME = stringPreferencesKey("talisman_display_name")
        val TALISMAN_BT_NAME      = stringPreferencesKey("talisman_bt_name")
        val TALISMAN_BT_MAC       = stringPreferencesKey("talisman_bt_mac")

        val MOTION_DETECTION_ENABLED = booleanPreferencesKey("motion_detection_enabled")
    }

    // ── Subaru ────────────────────────────────────────────────────────────────
    val subaruDisplayName: Flow<String> = context.dataStore.data.map { it[SUBARU_DISPLAY_NAME] ?: "" }
    // Like every flow here, this re-emits whenever any key in the store changes, not only this
    // one.
    val subaruBtName: Flow<String>      = context.dataStore.data.map { it[SUBARU_BT_NAME] ?: "" }
    val subaruBtMac: Flow<String>       = context.dataStore.data.map { it[SUBARU_BT_MAC] ?: "" }

    suspend fun saveSubaruConfig(displayName: String, btName: String, btMac: String) {
        // Only the display name is trimmed: "  Car " is saved as "Car", while the Bluetooth name
        // and MAC are stored exactly as passed.
        val cleanName = displayName.trim()
        context.dataStore.edit { preferences ->
            preferences[SUBARU_DISPLAY_NAME] = cleanName
            preferences[SUBARU_BT_NAME]      = btName
            preferences[SUBARU_BT_MAC]       = btMac
        }
    }

    // ── Talisman ──────────────────────────────────────────────────────────────
    val talismanDisplayName: Flow<String> = context.dataStore.data.map { it[TALISMAN_DISPLAY_NAME] ?: "" }
    val talismanBtName: Flow<String>      = context.dataStore.data.map { it[TALISMAN_BT_NAME] ?: "" }
    val talismanBtMac: Flow<String>       = context.dataStore.data.map { it[TALISMAN_BT_MAC] ?: "" }

    suspend fun saveTalismanConfig(displayName: String, btName: String, btMac: String) {
        val cleanName = displayName.trim()
        context.dataStore.edit { preferences ->
            preferences[TALISMAN_DISPLAY_NAME] = cleanName
            preferences[TALISMAN_BT_NAME]      = btName
            preferences[TALISMAN_BT_MAC]       = btMac
        }
    }

    // ── Motion Detection Toggle ───────────────────────────────────────────────
    val motionDetectionEnabled: Flow<Boolean> = context.dataStore.data.map { it[MOTION_DETECTION_ENABLED] ?: true }

    // Until this is first called with false, the flow reports true.
    suspend fun setMotionDetectionEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[MOTION_DETECTION_ENABLED] = enabled
        }
    }

    // Clears the stored Subaru BT name and MAC only if the stored MAC matches
    suspend fun clearSubaruBtConfigIfMatched(macToClear: String) {
        // The comparison and the clear run in one edit transaction, so a MAC saved meanwhile by
        // saveSubaruConfig is not wiped by a stale check.
        context.dataStore.edit { preferences ->
            if (preferences[SUBARU_BT_MAC] == macToClear) {
                // Keys are set blank rather than removed, which the flows read the same as
                // missing; the display name is kept.
                preferences[SUBARU_BT_MAC] = ""
                preferences[SUBARU_BT_NAME] = ""
            }
        }
    }
}
