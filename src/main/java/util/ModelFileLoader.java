/*
 * Turns an encrypted model file into a memory-mapped buffer. The whole file is decrypted in
 * memory, written into a mapped temporary file in the cache directory, and that buffer is
 * returned.
 */
package util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ModelFileLoader {

    // Decrypts an "En….tflite" model from getFilesDir() (AES/CBC, the model key and the IV)
    // and maps it, as TensorFlow Lite reads its models.
    public static MappedByteBuffer loadModel(Context context, String fileName, char[] keyStr, char[] ivChars)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Key and IV bytes are the UTF-8 of the chars, so a 16-character ASCII key such as the
        // tests' MODEL_KEY gives AES-128; the IV must come to 16 bytes, or init throws.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(new String(keyStr).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new String(ivChars).getBytes(StandardCharsets.UTF_8)));
        try {
            byte[] model = cipher.doFinal(Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath()));
            File mapped = File.createTempFile("model", ".tflite", context.getCacheDir());
            try (RandomAccessFile file = new RandomAccessFile(mapped, "rw")) {
                // The mapping is sized to the decrypted bytes, and rewind puts the position back
                // at 0 for the reader.
                MappedByteBuffer buffer = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, model.length);
                buffer.put(model).rewind();
                return buffer;
            } finally {
                // Only the file's name is removed, and the mapping keeps its pages, so the
                // returned buffer stays readable.
                mapped.delete();
            }
        } catch (IOException e) {
            // Read and map failures leave as unchecked exceptions, because the signature declares
            // only crypto exceptions.
            throw new UncheckedIOException(e);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Bad padding, the usual result of a wrong key, is reported as InvalidKeyException
            // naming the file.
            throw new InvalidKeyException(fileName + " is not a model of this key", e);
        }
    }
}
