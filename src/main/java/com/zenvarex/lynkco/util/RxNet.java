/*
 * Process-wide holder of one Retrofit client and its APIService, built lazily on the first
 * getInstance() call and rooted at URLConstant.BASE_URL.
 */
package com.zenvarex.lynkco.util;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

public class RxNet {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RxNet instance = null;
    private Retrofit retrofit = null;
    private APIService service = null;

    private RxNet() {
        retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                .baseUrl(URLConstant.BASE_URL)
                .build();

        service = retrofit.create(APIService.class);
    }

    public static RxNet getInstance() {
        if (instance == null) {
            synchronized (RxNet.class) {
                if (instance == null) {
                    instance = new RxNet();
                }
            }
        }
        return instance;
    }

    public APIService getService() {
        return service;
    }
}
