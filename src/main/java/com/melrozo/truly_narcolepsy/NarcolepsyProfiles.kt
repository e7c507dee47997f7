package com.melrozo.truly_narcolepsy

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Named sets of settings: the two presets, then those the user saved. A saved profile is a
 * copy of every setting but the state keys, each kept with its own type.
 */
object NarcolepsyProfiles {

    private const val PREFS = "truly_narcolepsy_profiles"

    private val presets: Map<String, Map<String, Any>>
        get() = linkedMapOf("Driving" to NarcolepsySettings.DRIVING, "Desk job" to NarcolepsySettings.DESK_JOB)

    private fun saved(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun names(context: Context): List<String> = presets.keys.toList() + saved(context).all.keys.sorted()

    fun save(context: Context, name: String): Boolean {
        if (name.isBlank()) return false
        val json = JSONObject()
        for ((key, value) in NarcolepsySettings.store(context).all) {
            if (key in NarcolepsySettings.NOT_IN_PROFILE || value == null) continue
            // The type goes with the value, since JSON alone does not tell a Float from an Int.
            json.put(key, JSONArray().put(value.javaClass.simpleName).put(value))
        }
        saved(context).edit().putString(name, json.toString()).apply()
        return true
    }

    /** Replaces every setting but the state keys with the profile's; false for an unknown name. */
    fun load(context: Context, name: String): Boolean {
        val values = presets[name] ?: saved(context).getString(name, null)?.let(::parse) ?: return false
        val store = NarcolepsySettings.store(context)
        val editor = store.edit()
        for (key in store.all.keys) if (key !in NarcolepsySettings.NOT_IN_PROFILE) editor.remove(key)
        for ((key, value) in values) when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
        }
        editor.apply()
        return true
    }

    fun delete(context: Context, name: String) {
        saved(context).edit().remove(name).apply()
    }

    private fun parse(text: String): Map<String, Any> {
        val json = JSONObject(text)
        return json.keys().asSequence().associateWith { key ->
            val typed = json.getJSONArray(key)
            when (typed.getString(0)) {
                "Boolean" -> typed.getBoolean(1)
                "Float" -> typed.getDouble(1).toFloat()
                "Integer" -> typed.getInt(1)
                "Long" -> typed.getLong(1)
                else -> typed.getString(1)
            }
        }
    }
}
