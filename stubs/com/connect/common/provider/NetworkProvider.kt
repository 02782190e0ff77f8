// Stand-in for the host wallet-connect SDK's network provider.
package com.connect.common.provider

import com.particle.base.utils.GsonUtils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkProvider {
    fun createRetrofit(url: String): Retrofit = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
        .build()
}
