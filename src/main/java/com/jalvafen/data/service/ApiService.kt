/*
 * Declares the JSON content API as Retrofit endpoints relative to the client's base URL. Each call
 * returns a cold Single or Observable, so no request is sent until it is subscribed. POST
 * endpoints take a ready-made RequestBody instead of typed objects, so the JSON field names are
 * fixed by the callers that build those bodies.
 */
package com.jalvafen.data.service

import com.jalvafen.data.model.AboutModel
import com.jalvafen.data.model.DownloadModel
import com.jalvafen.data.model.MessageModel
import com.jalvafen.data.model.TermAndCondition
import com.jalvafen.data.model.auth.AuthModel
import com.jalvafen.data.model.auth.HeModel
import com.jalvafen.data.model.auth.OtpValidationModel
import com.jalvafen.data.model.auth.SubscribeModel
import com.jalvafen.data.model.movie.Movie
import com.jalvafen.data.model.movie.MovieData
import com.jalvafen.data.model.movie.PlayMovieResponse
import com.jalvafen.data.model.movie.SearchMovieResponse
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The content API: sign-in and billing calls, the catalogue, favorites and the info pages.
 */
interface ApiService {

    @GET("api/he-url")
    fun getHeUrl(): Single<HeModel>

    @POST("api/check-msisdn")
    fun checkMsisdn(@Body body: RequestBody): Single<AuthModel>

    @POST("api/subscribe")
    fun subscribe(@Body body: RequestBody): Single<SubscribeModel>

    @POST("api/resend-otp")
    fun getOtpResentForNewUser(@Body body: RequestBody): Single<SubscribeModel>

    @POST("api/validate-otp")
    fun otpValidationForNewUser(@Body body: RequestBody): Single<OtpValidationModel>

    @GET
    fun checkDataOrWifiWithHe(@Url url: String): Single<Response>

    @POST("api/check-balance")
    fun checkBalance(@Body body: RequestBody): Single<MessageModel>

    @POST("api/check-subscriber")
    fun checkSubscriber(@Body body: RequestBody): Single<MessageModel>

    @GET("api/movies")
    fun getAllMovies(): Observable<MovieData>

    /**
     * The id is inserted into the path, so categoryId 7 requests api/folders/7.
     */
    @GET("api/folders/{categoryId}")
    fun getMoviesByCategory(@Path("categoryId") categoryId: Int): Observable<MovieData>

    /**
     * The search text goes into the query parameter name and is URL-encoded by Retrofit.
     */
    @GET("api/search")
    fun getSearchMovie(@Query("name") query: String): Observable<SearchMovieResponse>

    @GET("api/terms")
    fun getTermAndCondition(): Single<TermAndCondition>

    @GET("api/faq")
    fun getFaq(): Single<TermAndCondition>

    @GET("api/about")
    fun getAbout(): Single<AboutModel>

    @POST("api/help")
    fun helpFormSubmit(@Body body: RequestBody): Single<ResponseBody>

    /**
     * Favorites are chosen by the msisdn query parameter, not by a body or header.
     */
    @GET("api/favorites")
    fun getFavoriteMovie(@Query("msisdn") msisdn: String): Single<List<Movie>>

    @POST("api/favorites/check")
    fun checkFavoriteMovie(@Body body: RequestBody): Single<MessageModel>

    @POST("api/favorites/add")
    fun addFavorite(@Body body: RequestBody): Single<MessageModel>

    /**
     * The movie id goes into the path while the body is still posted, so the caller must send
     * both.
     */
    @POST("api/favorites/remove/{id}")
    fun removeFavorite(@Path("id") id: String, @Body body: RequestBody): Single<MessageModel>

    @GET("api/download-url/{id}")
    fun getDownloadUrl(@Path("id") id: String): Single<DownloadModel>

    /**
     * This shares api/video-link with getDownloadLink. The two differ only in the model the reply
     * is parsed into. The Authorization value is passed as given on every call.
     */
    @POST("api/video-link")
    fun getMovie(@Header("Authorization") auth: String, @Body body: RequestBody): Observable<PlayMovieResponse>

    @POST("api/video-link")
    fun getDownloadLink(@Header("Authorization") auth: String, @Body body: RequestBody): Observable<DownloadModel>
}
