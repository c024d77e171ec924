// Stand-in for the device's reading of an APK's signatures: Robolectric cannot memory-map the
// file, so the data that checks an APK Signature Scheme v2 block is read from a FileChannel.
package hu.sybeno.app.stubs;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {

    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        // The channel is not closed: that would close the caller's file descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()
            && channel.read(buffer, start + buffer.position()) > 0) {
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume",
            ClassParameter.from(ByteBuffer.class, buffer));
    }
}
