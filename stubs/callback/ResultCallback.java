// Stand-in for the video downloader library's result callback (not served by any registry).
package callback;

public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(Throwable t);
}
