package com.sytanex.nebulos;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ParcelFileDescriptor keeps the open file in its shadow, so the framework's
 * detachFd() hands out a descriptor that is not it. This one hands over the file's own descriptor
 * and lets go of it, as on a device: the taker (native code) reads and closes it.
 * Registered for every test in robolectric.properties.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachableFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() throws Exception {
        int fd = getFd();
        RandomAccessFile file = ReflectionHelpers.getField(this, "file");
        FileDescriptor descriptor = file.getFD();
        Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregister.setAccessible(true);
        unregister.invoke(descriptor);
        ReflectionHelpers.setField(descriptor, "fd", -1);
        return fd;
    }
}
