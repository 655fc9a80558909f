// Stand-in for an APK channel reader: the distribution channel is read from a marker entry
// (META-INF/channel_<name>) that the packaging step puts into the installed APK.
package apkchannel;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ChannelReader {
    private static final String PREFIX = "META-INF/channel_";

    private ChannelReader() {
    }

    /**
     * Returns the channel named by the APK's marker entry, or null when there is none or the APK
     * cannot be read.
     */
    public static String getChannel(Context context) {
        if (context == null) {
            return null;
        }
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null || info.sourceDir == null) {
            return null;
        }
        try (ZipFile apk = new ZipFile(info.sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(PREFIX) && name.length() > PREFIX.length()) {
                    return name.substring(PREFIX.length());
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
