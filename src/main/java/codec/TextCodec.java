package codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The encoding of the server's reply bodies: Base64 of the UTF-8 text.
 */
public class TextCodec {

    /**
     * Characters outside the Base64 alphabet are skipped (android.util.Base64); what is left must be
     * Base64, else IllegalArgumentException.
     */
    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
