/*
 * Typed request manager that narrows Glide's RequestManager so builder calls return GlideRequest
 * or GlideRequests instead of the base types, keeping chained calls on the typed API. Each method
 * delegates to the superclass and casts the result. The request casts hold because as() below is
 * the factory that creates the request objects. Default options pass through setRequestOptions,
 * which stores them as GlideOptions.
 */
package com.zenvarex.lynkco.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Factory for typed requests: builds a GlideRequest bound to this manager's Glide instance and
     * context, so the superclass's asX() and load() results, created through this method, can be
     * cast to GlideRequest.
     */
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequest<ResourceType>(this.glide, this, resourceClass, this.context);
    }

    /**
     * The option setters return this manager cast back to GlideRequests, so chained option calls
     * stay typed.
     */
    public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions requestOptions) {
        return (GlideRequests)super.applyDefaultRequestOptions(requestOptions);
    }

    public synchronized GlideRequests setDefaultRequestOptions(RequestOptions requestOptions) {
        return (GlideRequests)super.setDefaultRequestOptions(requestOptions);
    }

    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
        return (GlideRequests)super.addDefaultRequestListener(listener);
    }

    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest)super.asBitmap();
    }

    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest)super.asGif();
    }

    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest)super.asDrawable();
    }

    /**
     * Each load overload starts a Drawable request for the given model; callers needing another
     * resource type call asBitmap(), asGif() or asFile() first.
     */
    public GlideRequest<Drawable> load(Bitmap bitmap) {
        return (GlideRequest)super.load(bitmap);
    }

    public GlideRequest<Drawable> load(Drawable drawable) {
        return (GlideRequest)super.load(drawable);
    }

    public GlideRequest<Drawable> load(String str) {
        return (GlideRequest)super.load(str);
    }

    public GlideRequest<Drawable> load(Uri uri) {
        return (GlideRequest)super.load(uri);
    }

    public GlideRequest<Drawable> load(File file) {
        return (GlideRequest)super.load(file);
    }

    public GlideRequest<Drawable> load(Integer resId) {
        return (GlideRequest)super.load(resId);
    }

    @Deprecated
    public GlideRequest<Drawable> load(URL url) {
        return (GlideRequest)super.load(url);
    }

    public GlideRequest<Drawable> load(byte[] model) {
        return (GlideRequest)super.load(model);
    }

    public GlideRequest<Drawable> load(Object obj) {
        return (GlideRequest)super.load(obj);
    }

    public GlideRequest<File> downloadOnly() {
        return (GlideRequest)super.downloadOnly();
    }

    /**
     * download() and downloadOnly() yield a request whose result is the cached File rather than a
     * decoded image.
     */
    public GlideRequest<File> download(Object obj) {
        return (GlideRequest)super.download(obj);
    }

    public GlideRequest<File> asFile() {
        return (GlideRequest)super.asFile();
    }

    /**
     * Plain RequestOptions are copied into a fresh GlideOptions before being stored, so the stored
     * defaults are always a GlideOptions; an instance that already is one is stored unchanged.
     */
    protected void setRequestOptions(RequestOptions requestOptions) {
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }
}
