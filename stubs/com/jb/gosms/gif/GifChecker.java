/*
 * Stand-in for the media library's GIF check (outside code): a file or byte array is a GIF when
 * it starts with the GIF87a or GIF89a signature.
 */
package com.jb.gosms.gif;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifChecker {

    public static boolean isGifBytes(byte[] data) {
        return data != null && data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F'
                && data[3] == '8' && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
    }

    public static boolean isGifFile(String path) {
        if (path == null) {
            return false;
        }
        byte[] head = new byte[6];
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) {
                    return false;
                }
                n += r;
            }
            return isGifBytes(head);
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean isGif(String path) {
        return isGifFile(path);
    }
}
