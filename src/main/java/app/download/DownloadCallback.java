package app.download;

import g.b.a.b.m_2;
import g.b.a.b.n_2;

/**
 * Forwards each event it receives to DownloadActions.reportError together with the stored path and
 * file name.
 */
public final class DownloadCallback implements n_2 {
    public DownloadRequest2 session;
    public final String path;
    public final String fileName;

    public DownloadCallback(DownloadRequest2 session, String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public final void a(m_2 event) {
        DownloadActions.reportError(this.session, this.path, this.fileName, event);
    }
}
