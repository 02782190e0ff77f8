// Stand-in for the host wallet-connect SDK's preferences, kept in one JSON file.
package com.connect.common.utils

import com.google.gson.reflect.TypeToken
import com.particle.base.utils.GsonUtils
import java.io.File

/** Lists of strings by key, kept in the file named by the system property connect.prefs. */
object PrefUtils {
    private val file get() = File(System.getProperty("connect.prefs", "connect-prefs.json"))

    private fun load(): MutableMap<String, List<String>> {
        val type = object : TypeToken<MutableMap<String, List<String>>>() {}.type
        return if (file.exists()) GsonUtils.getGson().fromJson(file.readText(), type) else mutableMapOf()
    }

    @Synchronized
    fun putList(key: String, list: List<String>) {
        file.writeText(GsonUtils.toJson(load().apply { put(key, list) }))
    }

    @Synchronized
    fun getList(key: String): List<String> = load()[key] ?: emptyList()
}
