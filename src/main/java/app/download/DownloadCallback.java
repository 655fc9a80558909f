/*
 * Wraps a download session, target directory and file name as an RxJava source whose subscribe
 * hands all three, plus the subscriber's emitter, to DownloadActions.reportError.
 */
package app.download;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

public final class DownloadCallback implements ObservableOnSubscribe {
    public DownloadRequest2 session;
    public final String path;
    public final String fileName;

    public DownloadCallback(DownloadRequest2 session, String path, String fileName) {
        this.session = session;
        this.path = path;
        this.fileName = fileName;
    }

    /**
     * Runs once for each subscriber, each time with that subscriber's own emitter.
     */
    @Override
    public final void subscribe(ObservableEmitter event) {
        DownloadActions.reportError(this.session, this.path, this.fileName, event);
    }
}
