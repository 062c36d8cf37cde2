package jalbevo.interceptors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.BitSet;

/**
 * Utility class for converting Strings into MIME format called
 * "x-www-form-urlencoded format". To convert a String, the
 * <code>encode</code> method is called.
 *
 */
public class URLEncoder {
    static BitSet dontNeedEncoding;
    static final int caseDiff = ('a' - 'A');

    /**
     * You can't call the constructor.
     */
    private URLEncoder() { }

    static {
        // Marks characters copied unchanged; everything else becomes %XX bytes.
        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' '); /* encoding a space to a + is done
                                       * in the encode() method */
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
        dontNeedEncoding.set('/');

        /*
         * Added the following characters manually
         */
        dontNeedEncoding.set('#');
        dontNeedEncoding.set('?');
        dontNeedEncoding.set('&');
        dontNeedEncoding.set(',');
        dontNeedEncoding.set('=');
    }

    /**
     * Translates a string into x-www-form-urlencoded
     * format.
     *
     * @param s <CODE>String</CODE> to be translated.
     * @return the translated <code>String</code>.
     */
    public static String encode(String s) {
        int maxBytesPerChar = 10;
        StringBuffer out = new StringBuffer(s.length());
        ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
        // Uses the platform default charset, so non-ASCII output bytes depend on the host.
        OutputStreamWriter writer = new OutputStreamWriter(buf);

        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                }
                out.append((char) c);
            } else {
                // convert to external encoding before hex conversion
                try {
                    // A lone surrogate is buffered by the writer until its pair arrives, so the
                    // pair yields its bytes together.
                    writer.write(c);
                    writer.flush();
                } catch (IOException e) {
                    buf.reset();
                    continue;
                }
                byte[] ba = buf.toByteArray();
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    // Encodes the high then low nibble; e.g. byte 0xE9 gives "%E9" after letters
                    // are shifted to uppercase.
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    // converting to use uppercase letter as part of
                    // the hex value if ch is a letter.
                    if (Character.isLetter(ch)) {
                        // caseDiff is 32, turning 'a'..'f' into 'A'..'F'.
                        ch -= caseDiff;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                }
                buf.reset();
            }
        }

        return out.toString();
    }
}
