package hl.doctor.lib;

import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions type GlideRequests keeps as its defaults.
 */
public final class GlideOptions extends RequestOptions {
}
