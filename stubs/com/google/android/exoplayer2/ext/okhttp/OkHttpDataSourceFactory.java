// Stand-in for ExoPlayer's OkHttp extension (com.google.android.exoplayer2.ext.okhttp), which is
// not served by Maven Central: a data source factory whose sources fetch HTTP(S) data through
// the given OkHttp Call.Factory (range requests, user agent, transfer events).
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        Source source = new Source();
        if (listener != null) source.addTransferListener(listener);
        return source;
    }

    private class Source extends BaseDataSource {
        private Uri uri;
        private Response response;
        private InputStream stream;
        private long remaining;
        private boolean opened;

        Source() {
            super(true);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            Request.Builder request = new Request.Builder().url(uri.toString()).header("User-Agent", userAgent);
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
                request.header("Range", "bytes=" + dataSpec.position + "-" + end);
            }
            response = callFactory.newCall(request.build()).execute();
            // A non-2xx answer throws a plain IOException carrying the code in this stub, where
            // ExoPlayer's OkHttpDataSource throws HttpDataSource.InvalidResponseCodeException.
            if (!response.isSuccessful() || response.body() == null) {
                int code = response.code();
                close();
                throw new IOException("Response code: " + code);
            }
            stream = response.body().byteStream();
            long skip = response.code() == 200 ? dataSpec.position : 0;  // range ignored by the server
            while (skip > 0) {
                long skipped = stream.skip(skip);
                if (skipped <= 0) throw new IOException("Could not skip to " + dataSpec.position);
                skip -= skipped;
            }
            long bodyLength = response.body().contentLength();
            if (dataSpec.length != C.LENGTH_UNSET) remaining = dataSpec.length;
            else remaining = bodyLength < 0 ? C.LENGTH_UNSET : bodyLength - (response.code() == 200 ? dataSpec.position : 0);
            opened = true;
            transferStarted(dataSpec);
            return remaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            int max = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
            int read = stream.read(buffer, offset, max);
            if (read == -1) return C.RESULT_END_OF_INPUT;
            if (remaining != C.LENGTH_UNSET) remaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            if (response != null) {
                response.close();
                response = null;
                stream = null;
            }
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
