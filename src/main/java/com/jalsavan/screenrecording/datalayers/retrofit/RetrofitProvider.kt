/*
 * Lazily builds one OkHttpClient and one Retrofit for the ads service, caches both in companion
 * fields and hands out service implementations. createAdService goes through getAdRetrofit, which
 * builds the client on first use, so later calls reuse both instances.
 */
package com.jalsavan.screenrecording.datalayers.retrofit

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitProvider {
    companion object {

        private var adRetrofit: Retrofit? = null

        private var okHttpClient: OkHttpClient? = null

        /**
         * Logs full request and response bodies, but the empty lambda logger discards every line.
         */
        private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor{}.setLevel(HttpLoggingInterceptor.Level.BODY)

        private fun getAdRetrofit(): Retrofit? {
            // The base URL comes from the ads.base.url system property, with a default, and is
            // read only when this instance is first built.
            adRetrofit = adRetrofit ?: Retrofit.Builder()
                .baseUrl(System.getProperty("ads.base.url", "http://ads.example/"))
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return adRetrofit
        }

        private fun getHttpClient() : OkHttpClient? {
            if (okHttpClient == null)
                okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .build()
            return okHttpClient
        }


        fun <S> createAdService(serviceClass: Class<S>): S {
            return getAdRetrofit()?.create(serviceClass)!!
        }
    }
}
