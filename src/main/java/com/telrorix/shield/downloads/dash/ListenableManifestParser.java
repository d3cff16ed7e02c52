/*
 * Wraps another manifest parser and calls a listener with each manifest it produces, before
 * handing that same manifest back to the loader.
 */
package com.telrorix.shield.downloads.dash;

import android.net.Uri;

import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

public class ListenableManifestParser<T extends FilterableManifest<T>> implements ParsingLoadable.Parser<T> {

  public interface Callback<M> {
    void onManifestParsed(M manifest);
  }

  private final ParsingLoadable.Parser<? extends T> parser;
  private final Callback<T> callback;

  public ListenableManifestParser(final ParsingLoadable.Parser<? extends T> parser, final Callback<T> callback) {
    this.parser = parser;
    this.callback = callback;
  }

  @Override
  public T parse(final Uri uri, final InputStream inputStream) throws IOException {
    T manifest = parser.parse(uri, inputStream);
    // Runs on the thread that called parse. An exception from the callback propagates out of
    // parse, and if the wrapped parser throws, the callback is not invoked.
    callback.onManifestParsed(manifest);
    return manifest;
  }
}
