/*
 * Builds a Fetcher for given data and request options.
 */
package app.image.fetch;

import coil.request.Options;

public interface FetcherFactory {
    Fetcher create(Object data, Options options);
}
