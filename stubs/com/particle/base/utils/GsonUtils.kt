// Stand-in for the host SDK base's shared Gson.
package com.particle.base.utils

import com.google.gson.Gson

object GsonUtils {
    private val gson = Gson()

    fun getGson(): Gson = gson

    fun toJson(any: Any?): String = gson.toJson(any)
}
