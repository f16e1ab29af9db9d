package app.image.fetch;

import options.ImageOptions;

/**
 * Creates one Fetcher for the given data and its options.
 */
public interface FetcherFactory {
    Fetcher create(Object data, ImageOptions options);
}
