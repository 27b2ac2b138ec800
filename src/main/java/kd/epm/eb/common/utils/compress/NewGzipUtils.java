/*
 * Turns a Serializable object into a text string in three steps: Java serialization, then gzip
 * compression, then Base64. unCompressFormBase64 undoes the same steps in reverse order. Any IO or
 * class-loading failure is rethrown as IllegalStateException.
 */
package kd.epm.eb.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 对象序列化后 gzip 压缩并 Base64 编码为字符串，及其逆过程
 */
public class NewGzipUtils {

    public static String compressToBase64(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The bytes are read only after try-with-resources has closed the stream, because closing
        // writes the gzip trailer; reading them inside the try would give truncated data.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object unCompressFormBase64(String text) {
        byte[] bytes = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
