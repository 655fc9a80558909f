/*
 * Replaces Robolectric's lseek so that a seek moves the file's actual channel position, and keeps
 * sysconf answered by ShadowOs.
 */
package app.download;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Robolectric's Os.lseek only records the offset; the download outputs write at the descriptor's
 * real position, as on a device, so this one moves it.
 */
@Implements(Os.class)
public class SeekingOs {

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            java.nio.channels.FileChannel channel = new FileOutputStream(fd).getChannel();
            // SEEK_SET takes the offset as is, SEEK_CUR adds it to the channel's position, and any
            // other whence adds it to the file size; for example a position of 10 with SEEK_CUR
            // and offset 5 gives 15.
            long position = whence == OsConstants.SEEK_SET ? offset
                    : whence == OsConstants.SEEK_CUR ? channel.position() + offset : channel.size() + offset;
            channel.position(position);
            return position;
        } catch (IOException e) {
            // An I/O failure surfaces as EIO, the error type Os.lseek declares.
            throw new ErrnoException("lseek", OsConstants.EIO);
        }
    }

    @Implementation
    protected static long sysconf(int name) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ReflectionHelpers.ClassParameter.from(int.class, name));
    }
}
