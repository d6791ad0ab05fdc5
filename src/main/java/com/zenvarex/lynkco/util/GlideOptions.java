package com.zenvarex.lynkco.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type GlideRequests stores, in the form Glide's generator writes it. No
 * GlideExtension adds options, so it holds no members of its own.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
