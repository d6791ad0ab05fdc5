/*
 * Retrofit GET endpoints where each call passes the full target URL through @Url, optionally adds
 * a par or str query parameter, and receives the raw ResponseBody as an RxJava Observable.
 */
package com.zenvarex.lynkco.util;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIService {
    @GET
    Observable<ResponseBody> cmdSend(@Url String action);

    @GET
    Observable<ResponseBody> cmdSendWithParam(@Url String action, @Query("par") String param);

    @GET
    Observable<ResponseBody> cmdSendWithStr(@Url String action, @Query("str") String str);
}
