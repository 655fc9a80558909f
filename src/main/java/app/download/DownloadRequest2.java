/*
 * An empty class; fetchDownloadAsync only checks that the one it receives is not null.
 */
package app.download;

public class DownloadRequest2 {
}
