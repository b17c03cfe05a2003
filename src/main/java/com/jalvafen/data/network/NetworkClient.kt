/*
 * Builds the two Retrofit clients and the request bodies sent through them. Both clients share one
 * lazily created OkHttpClient and return RxJava 2 types; one parses JSON with Gson and the other
 * parses XML with SimpleXml. Gateway bodies are XML assembled by hand as a cgRequest document: an
 * action element, then one element per field in argument order. The video-link body is a JSON
 * object.
 */
package com.jalvafen.data.network

import android.content.Context
import com.jalvafen.taptube.R
import com.jalvafen.taptube.utils.Utils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

/**
 * Clients for the content API and the carrier's XML gateway; their base URLs are the
 * api_base_url and xml_base_url settings.
 */
private val okHttpClient by lazy { OkHttpClient() }

/**
 * Each call makes a new Retrofit instance on top of the same OkHttpClient. Retrofit rejects a base
 * URL that does not end in "/".
 */
private fun createClient(baseUrl: String, converter: Converter.Factory): Retrofit = Retrofit.Builder()
    .baseUrl(baseUrl)
    .client(okHttpClient)
    .addConverterFactory(converter)
    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    .build()

fun createNetworkClient(context: Context) =
    createClient(context.getString(R.string.api_base_url), GsonConverterFactory.create())

fun createXmlNetworkClient(context: Context) =
    createClient(context.getString(R.string.xml_base_url), SimpleXmlConverterFactory.create())

private fun cgRequest(action: String, vararg fields: Pair<String, String>): RequestBody {
    // The prefix and postfix wrap the joined field elements. For example, resentOtp("959", "t1")
    // gives
    // <cgRequest><action>resendOtp</action><msisdn>959</msisdn><transId>t1</transId></cgRequest>.
    val xml = fields.joinToString("", "<cgRequest><action>$action</action>", "</cgRequest>") {
        "<${it.first}>${it.second}</${it.first}>"
    }
    // The body is sent with the text/xml media type so that the gateway reads it as XML, not JSON.
    return RequestBody.create(MediaType.parse("text/xml"), xml)
}

fun getOtp(transId: String, msisdn: String) =
    cgRequest("getOtp", "transId" to transId, "msisdn" to msisdn)

fun verifyOtp(msisdn: String, transId: String, otp: String) =
    cgRequest("verifyOtp", "msisdn" to msisdn, "transId" to transId, "otp" to otp)

/**
 * The action written into the body is "resendOtp", which is not spelled like the function name.
 */
fun resentOtp(msisdn: String, transId: String) =
    cgRequest("resendOtp", "msisdn" to msisdn, "transId" to transId)

fun unSubscribeUser(msisdn: String, transId: String) =
    cgRequest("unsubscribe", "msisdn" to msisdn, "transId" to transId)

/**
 * Utils.getBody serialises the JSONObject and labels it application/json with utf-8.
 */
fun getPlayMovie(token: String, type: String) =
    Utils.getBody(JSONObject().put("video_token", token).put("type", type))

/**
 * The download request is the same body as the play request; only the endpoint it is posted to can
 * differ.
 */
fun getDownloadMovie(token: String, type: String) = getPlayMovie(token, type)
