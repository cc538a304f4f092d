/*
 * Static helpers for a MIDP game. They load PNG resources and recolour them by rewriting the
 * palette chunk and its CRC. They also provide fixed-point sine, clamping and random maths, split
 * and word-wrap text, cache colour gradients, and play MIDI tracks from a packed resource. Image
 * effects run from loadImageWithEffect through readResource, findPaletteChunk, applyPaletteEffect,
 * crc32 and writeInt32, and findPaletteChunk passes the palette length to the later steps through
 * the static pixelDataSize. Music state (player, volumeControl, currentSound, soundOn) is shared:
 * setVolume decides soundOn, playSoundWithVolume loads a track through loadMusic on demand, and
 * stopMusic releases the player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameUtils {

    public GameUtils() {
    }

    // Locates the PNG palette (PLTE) chunk, stores its length and returns the offset of its data.
    private static int findPaletteChunk(byte data[]) {
        // Scanning starts at byte 33, after the 8-byte PNG signature and the IHDR chunk, which
        // comes first and takes 4 length + 4 type + 13 data + 4 CRC = 25 bytes.
        int i = 1;
        int start = i + 32;
        // A chunk takes its data length plus 12 bytes for the length, type and CRC fields, so
        // adding that to pos lands on the next chunk's length field.
        for (int pos = start; pos < data.length; pos += (int) (bytesToInt32(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]) + 12L)) {
            // Bytes 4 to 7 of a chunk hold its four-character type, which is compared here against
            // the palette chunk type.
            if ((bytesToInt32(data[pos + 4], data[pos + 5], data[pos + 6], data[pos + 7]) & ~0L) == 0x504C5445L) {
                // The chunk length goes into the shared pixelDataSize, which applyPaletteEffect
                // and loadFilteredImage read afterwards, so this method must run first on the same
                // data.
                pixelDataSize = (int) bytesToInt32(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
                // Adding 8 skips the length and type fields, so the result points at the first
                // palette byte.
                return pos + 8;
            }
        }

        // 0 means the scan reached the end of the data without meeting a palette chunk.
        return 0;
    }

    /**
     * Combines four bytes big-endian; each byte is masked to 0..255 first so that the sign
     * extension of a negative byte does not spill into the higher bits.
     */
    public static long bytesToInt32(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xff) << 24) + ((b1 & 0xff) << 16) + ((b2 & 0xff) << 8) + (b3 & 0xff);
    }

    /**
     * Same big-endian packing for three bytes, used to compare a palette entry with a packed
     * 0xRRGGBB value; bytes 0x12, 0x34 and 0x56 give 0x123456.
     */
    public static long bytesToInt24(byte b0, byte b1, byte b2) {
        return ((b0 & 0xff) << 16) + ((b1 & 0xff) << 8) + (b2 & 0xff);
    }

    /**
     * Reads a whole resource into a byte array one byte at a time; on an IOException the trace is
     * printed and null is returned.
     */
    public static byte[] readResource(String s) {
        Object result = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The lookup goes through the String class, so a path starting with '/' is resolved
            // from the root of the application's resources.
            InputStream input = s.getClass().getResourceAsStream(s);
            int value;
            while ((value = input.read()) > -1) {
                output.write(value);
            }
            result = output.toByteArray();
            input.close();
            output.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return ((byte[]) (result));
    }

    /**
     * Only the palette is rewritten, so a paletted PNG can be recoloured without decoding its
     * pixels; the steps must run in this order because the filter and the CRC both use the
     * pixelDataSize set by findPaletteChunk.
     */
    private static Image loadFilteredImage(String s, int mode, int param, int divisor, int color) {
        byte data[] = readResource(s);
        int offset = findPaletteChunk(data);
        applyPaletteEffect(data, offset, mode, param, divisor, color);
        // The chunk CRC covers the chunk type and the changed palette data.
        long crc = crc32(data, offset - 4, pixelDataSize + 4);
        // The new CRC goes directly after the palette data, at offset + pixelDataSize, replacing
        // the old one so the image decoder accepts the edited chunk.
        writeInt32(data, offset + pixelDataSize, crc);
        return Image.createImage(data, 0, data.length);
    }

    // 加载后替换其中几个字节。
    public static Image loadImageWithPatch(String s, int offset, byte[] bytes) {
        byte data[] = readResource(s);
        // bytes[i] lands at data[offset + i], so the patch must fit inside the resource; no chunk
        // CRC is recomputed here.
        for (int i = 0; i < bytes.length; i++) {
            data[i + offset] = bytes[i];
        }
        return Image.createImage(data, 0, data.length);
    }


    /**
     * Builds the reflected CRC-32 lookup table used by PNG: each entry is its index shifted right
     * eight times, with the polynomial 0xEDB88320 XORed in whenever the bit shifted out is 1.
     */
    private static long[] buildCrcTable() {
        long table[] = new long[256];
        for (int i = 0; i < 256;) {
            int value = i;
            for (int bit = 0; bit < 8;) {
                if ((value & 1) == 1) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
                bit++;
            }
            // Masking with 0xffffffffL keeps the unsigned 32-bit value when the int result is
            // negative.
            table[i] = 0xffffffffL & value;
            i++;
        }
        return table;
    }

    /**
     * Table-driven CRC-32 over data[start] to data[start + length - 1], starting from all ones and
     * inverted at the end as PNG requires; the table is rebuilt on every call.
     */
    private static long crc32(byte data[], int start, int length) {
        long crc = 0xffffffffL;
        long table[] = buildCrcTable();
        for (int i = start; i < start + length;) {
            // The low byte of crc XOR the data byte selects a table entry, which is XORed with crc
            // shifted right by one byte.
            crc = table[(int) (0xffL & (crc ^ data[i]))] ^ crc >> 8;
            i++;
        }
        return crc ^ 0xffffffffL;
    }

    /**
     * Maps an effect number to a palette filter. 0 loads the image unchanged through
     * Game.loadImage, 1 greys it, 2 to 4 blend toward white and 5 to 7 toward black by one, two or
     * three thirds, 8 inverts and 9 applies the colour mix of mode 12; any other number gives
     * null.
     */
    public static Image loadImageWithEffect(int effect, String s) {
        switch (effect) {
            case 0: // '\0'
                return Game.loadImage(s);

            case 1: // '\001'
                return loadFilteredImage(s, 4, 0, 0, 0);

            case 2: // '\002'
                // Mode 1 with param 1 and divisor 3 moves each channel a third of the way to
                // white, so a channel of 90 becomes 90 + (255 - 90) * 1 / 3 = 145.
                return loadFilteredImage(s, 1, 1, 3, 0xffffff);

            case 3: // '\003'
                return loadFilteredImage(s, 1, 2, 3, 0xffffff);

            case 4: // '\004'
                // Three thirds reaches the target exactly, so effect 4 turns every palette entry
                // white and effect 7 turns every entry black.
                return loadFilteredImage(s, 1, 3, 3, 0xffffff);

            case 5: // '\005'
                return loadFilteredImage(s, 1, 1, 3, 0);

            case 6: // '\006'
                return loadFilteredImage(s, 1, 2, 3, 0);

            case 7: // '\007'
                return loadFilteredImage(s, 1, 3, 3, 0);

            case 8: // '\b'
                return loadFilteredImage(s, 3, 0, 0, 0);

            case 9: // '\t'
                return loadFilteredImage(s, 12, 0, 0, 0);

        }
        return null;
    }

    // Recolours the RGB triples of a palette in place; mode selects the filter.
    private static void applyPaletteEffect(byte data[], int offset, int mode, int param, int divisor, int color) {
        // Each mode walks the palette three bytes at a time, treating data[offset + p], +1 and +2
        // as red, green and blue, up to pixelDataSize bytes. param, divisor and color mean
        // different things per mode, and a mode with no case leaves the data unchanged.
        switch (mode) {
            case 0: // '\0'
                for (int p = 0; p < pixelDataSize;) {
                    // Mode 0 tints: the average brightness is mapped linearly onto the range from
                    // the packed base colour in param up to 255 per channel, so base red 64 and
                    // grey 128 give 191 * 128 / 255 + 64 = 159.
                    int gray = ((data[offset + p] & 0xff) + (data[offset + p + 1] & 0xff) + (data[offset + p + 2] & 0xff)) / 3;
                    int r = param >> 16 & 0xff;
                    int g = param >> 8 & 0xff;
                    int b = param & 0xff;
                    int rangeR = 0xff - r;
                    int rangeG = 0xff - g;
                    int rangeB = 0xff - b;
                    data[offset + p] = (byte) (rangeR * gray / 255 + r);
                    data[offset + p + 1] = (byte) (rangeG * gray / 255 + g);
                    data[offset + p + 2] = (byte) (rangeB * gray / 255 + b);
                    p += 3;
                }

                break;

            case 1: // '\001'
                {
                    // Mode 1 blends toward color by param/divisor: each channel moves by (target -
                    // source) * param / divisor, truncated toward zero, so a source of 100 moved
                    // toward 0 by 1/3 becomes 100 - 33 = 67.
                    int r = color >> 16 & 0xff;
                    int g = color >> 8 & 0xff;
                    int b = color & 0xff;
                    for (int p = 0; p < pixelDataSize;) {
                        int srcR = data[offset + p] & 0xff;
                        int srcG = data[offset + p + 1] & 0xff;
                        int srcB = data[offset + p + 2] & 0xff;
                        data[offset + p] = (byte) (srcR + ((r - srcR) * param) / divisor);
                        data[offset + p + 1] = (byte) (srcG + ((g - srcG) * param) / divisor);
                        data[offset + p + 2] = (byte) (srcB + ((b - srcB) * param) / divisor);
                        p += 3;
                    }

                    break;
                }

            case 2: // '\002'
                for (int p = 0; p < pixelDataSize;) {
                    int r = data[offset + p] & 0xff;
                    int g = data[offset + p + 1] & 0xff;
                    int b = data[offset + p + 2] & 0xff;
                    // Mode 2 scales the distance from mid-grey 128 by ((256 + param) / 256)
                    // squared in 16.16 fixed point, then clamps; param 0 leaves values unchanged
                    // and param 64 turns 200 into (102400 * 72 >> 16) + 128 = 240.
                    int newR = ((256 + param) * (256 + param) * (r - 128) >> 16) + 128;
                    int newG = ((256 + param) * (256 + param) * (g - 128) >> 16) + 128;
                    int newB = ((256 + param) * (256 + param) * (b - 128) >> 16) + 128;
                    data[offset + p] = (byte) clampToBounds(newR, 0, 255);
                    data[offset + p + 1] = (byte) clampToBounds(newG, 0, 255);
                    data[offset + p + 2] = (byte) clampToBounds(newB, 0, 255);
                    p += 3;
                }

                break;

            case 3: // '\003'
                for (int p = 0; p < pixelDataSize;) {
                    // Mode 3 inverts: & binds tighter than ^, so the unsigned byte is XORed with
                    // 0xff, mapping 0 to 255 and 200 to 55.
                    int r = data[offset + p] & 0xff ^ 0xff;
                    int g = data[offset + p + 1] & 0xff ^ 0xff;
                    int b = data[offset + p + 2] & 0xff ^ 0xff;
                    data[offset + p] = (byte) r;
                    data[offset + p + 1] = (byte) g;
                    data[offset + p + 2] = (byte) b;
                    p += 3;
                }

                break;

            case 4: // '\004'
                for (int p = 0; p < pixelDataSize;) {
                    // Mode 4 gives all three channels their truncated average, so (10, 20, 40)
                    // becomes (23, 23, 23).
                    int gray = ((data[offset + p] & 0xff) + (data[offset + p + 1] & 0xff) + (data[offset + p + 2] & 0xff)) / 3;
                    data[offset + p] = (byte) gray;
                    data[offset + p + 1] = (byte) gray;
                    data[offset + p + 2] = (byte) gray;
                    p += 3;
                }

                break;

            case 5: // '\005'
                for (int p = 0; p < pixelDataSize;) {
                    // Mode 5 thresholds the channel sum (0..765) against param: sums up to and
                    // including param become black, and the rest become white, because byte -1 is
                    // 0xff.
                    int sum = (data[offset + p] & 0xff) + (data[offset + p + 1] & 0xff) + (data[offset + p + 2] & 0xff);
                    if (sum <= param) {
                        data[offset + p] = 0;
                        data[offset + p + 1] = 0;
                        data[offset + p + 2] = 0;
                    } else {
                        data[offset + p] = -1;
                        data[offset + p + 1] = -1;
                        data[offset + p + 2] = -1;
                    }
                    p += 3;
                }

                break;

            case 6: // '\006'
                for (int p = 0; p < pixelDataSize;) {
                    int r = data[offset + p] & 0xff;
                    int g = data[offset + p + 1] & 0xff;
                    int b = data[offset + p + 2] & 0xff;
                    // Mode 6 greys only the entries whose channel sum exceeds param and leaves
                    // darker entries in colour.
                    if (r + g + b > param) {
                        int gray = (r + g + b) / 3;
                        data[offset + p] = (byte) gray;
                        data[offset + p + 1] = (byte) gray;
                        data[offset + p + 2] = (byte) gray;
                    }
                    p += 3;
                }

                break;

            case 7: // '\007'
                for (int p = 0; p < pixelDataSize;) {
                    int r = data[offset + p] & 0xff;
                    int g = data[offset + p + 1] & 0xff;
                    int b = data[offset + p + 2] & 0xff;
                    // Mode 7 adds the red, green and blue bytes of the packed param to the
                    // matching channels and clamps at 255.
                    int addR = param >> 16 & 0xff;
                    int addG = param >> 8 & 0xff;
                    int addB = param & 0xff;
                    data[offset + p] = (byte) clampToBounds(r + addR, 0, 255);
                    data[offset + p + 1] = (byte) clampToBounds(g + addG, 0, 255);
                    data[offset + p + 2] = (byte) clampToBounds(b + addB, 0, 255);
                    p += 3;
                }

                break;

            case 8: // '\b'
                for (int p = 0; p < pixelDataSize;) {
                    // Modes 8 to 10 skip the palette entry whose packed 0xRRGGBB equals param, so
                    // that one colour is kept; mode 8 replaces every other entry with color.
                    if (bytesToInt24(data[offset + p], data[offset + p + 1], data[offset + p + 2]) != param) {
                        data[offset + p] = (byte) (color >> 16 & 0xff);
                        data[offset + p + 1] = (byte) (color >> 8 & 0xff);
                        data[offset + p + 2] = (byte) (color & 0xff);
                    }
                    p += 3;
                }

                break;

            case 9: // '\t'
                for (int p = 0; p < pixelDataSize;) {
                    // Mode 9 greys every entry except the one matching param.
                    if (bytesToInt24(data[offset + p], data[offset + p + 1], data[offset + p + 2]) != param) {
                        int gray = ((data[offset + p] & 0xff) + (data[offset + p + 1] & 0xff) + (data[offset + p + 2] & 0xff)) / 3;
                        data[offset + p] = (byte) gray;
                        data[offset + p + 1] = (byte) gray;
                        data[offset + p + 2] = (byte) gray;
                    }
                    p += 3;
                }

                break;

            case 10: // '\n'
                for (int p = 0; p < pixelDataSize;) {
                    if (bytesToInt24(data[offset + p], data[offset + p + 1], data[offset + p + 2]) != param) {
                        // Mode 10 clears the low param bits of each channel, so with param 4 a
                        // channel of 0x7b becomes 0x70.
                        int r = data[offset + p] & 0xff;
                        int g = data[offset + p + 1] & 0xff;
                        int b = data[offset + p + 2] & 0xff;
                        data[offset + p] = (byte) (r >> param << param);
                        data[offset + p + 1] = (byte) (g >> param << param);
                        data[offset + p + 2] = (byte) (b >> param << param);
                    }
                    p += 3;
                }

                break;

            case 11: // '\013'
                for (int p = 0; p < pixelDataSize;) {
                    int r = data[offset + p] & 0xff;
                    int g = data[offset + p + 1] & 0xff;
                    int b = data[offset + p + 2] & 0xff;
                    // Mode 11 subtracts the packed param channels and clamps at 0.
                    int subR = param >> 16 & 0xff;
                    int subG = param >> 8 & 0xff;
                    int subB = param & 0xff;
                    data[offset + p] = (byte) clampToBounds(r - subR, 0, 255);
                    data[offset + p + 1] = (byte) clampToBounds(g - subG, 0, 255);
                    data[offset + p + 2] = (byte) clampToBounds(b - subB, 0, 255);
                    p += 3;
                }

                break;

            case 12: // '\f'
                for (int p = 0; p < pixelDataSize;) {
                    int r = data[offset + p] & 0xff;
                    int g = data[offset + p + 1] & 0xff;
                    int b = data[offset + p + 2] & 0xff;
                    // Mode 12 mixes the channels with fixed weights in 16.16 fixed point; the red
                    // and green rows sum above 65536, so white becomes (255, 255, 238) after
                    // clamping.
                    data[offset + p] = (byte) clampToBounds(25756 * r + 50397 * g + 12386 * b >> 16, 0, 255);
                    data[offset + p + 1] = (byte) clampToBounds(22872 * r + 44958 * g + 11010 * b >> 16, 0, 255);
                    data[offset + p + 2] = (byte) clampToBounds(17826 * r + 34996 * g + 8585 * b >> 16, 0, 255);
                    p += 3;
                }

                break;

            case 13: // '\r'
                for (int p = 0; p < pixelDataSize;) {
                    int r = data[offset + p] & 0xff;
                    int g = data[offset + p + 1] & 0xff;
                    int b = data[offset + p + 2] & 0xff;
                    // Mode 13 squares each channel and divides by 256, which darkens mid tones
                    // most: 128 becomes 64 while 255 becomes 254.
                    data[offset + p] = (byte) (r * r / 256);
                    data[offset + p + 1] = (byte) (g * g / 256);
                    data[offset + p + 2] = (byte) (b * b / 256);
                    p += 3;
                }

                break;

            case 14: // '\016'
                for (int p = 0; p < pixelDataSize;) {
                    int gray = ((data[offset + p] & 0xff) + (data[offset + p + 1] & 0xff) + (data[offset + p + 2] & 0xff)) / 3;
                    data[offset + p] = (byte) clampToBounds(255 * gray / 255 + 0, 0, 255);
                    data[offset + p + 1] = (byte) clampToBounds(255 * gray / 255 + 0, 0, 255);
                    data[offset + p + 2] = (byte) clampToBounds(0 * gray / 255 + 255, 0, 255);
                    p += 3;
                }

            case 15: // '\017'
                for (int p = 0; p < pixelDataSize;) {
                    int r = data[offset + p] & 0xff;
                    int g = data[offset + p + 1] & 0xff;
                    int b = data[offset + p + 2] & 0xff;
                    // Mode 15 sets each channel to the product of the other two over 256, using
                    // the values read before any write, so (255, 128, 64) becomes (32, 63, 127).
                    data[offset + p] = (byte) clampToBounds((g * b) / 256, 0, 255);
                    data[offset + p + 1] = (byte) clampToBounds((r * b) / 256, 0, 255);
                    data[offset + p + 2] = (byte) clampToBounds((r * g) / 256, 0, 255);
                    p += 3;
                }

                break;

            case 16: // '\020'
                for (int p = 0; p < pixelDataSize;) {
                    int r = data[offset + p] & 0xff;
                    int g = data[offset + p + 1] & 0xff;
                    int b = data[offset + p + 2] & 0xff;
                    // Mode 16 takes the signed square of the difference of the other two channels
                    // over 128, so negative differences clamp to 0; green 200 and blue 72 give red
                    // 128 * 128 / 128 = 128.
                    data[offset + p] = (byte) clampToBounds(Math.abs(g - b) * (g - b) / 128, 0, 255);
                    data[offset + p + 1] = (byte) clampToBounds(Math.abs(r - b) * (r - b) / 128, 0, 255);
                    data[offset + p + 2] = (byte) clampToBounds(Math.abs(r - g) * (r - g) / 128, 0, 255);
                    p += 3;
                }

                break;

        }
    }

    /**
     * Writes value as four big-endian bytes at data[offset] to data[offset + 3], the layout PNG
     * uses for chunk lengths and CRCs.
     */
    private static void writeInt32(byte data[], int offset, long value) {
        for (int j = 0; j < 4;) {
            data[offset + j] = (byte) (value >> 24 - 8 * j & 255L);
            j++;
        }

    }

    /**
     * Sine of 0 to 90 degrees in 5-degree steps, scaled by 256, so index 18 (90 degrees) holds
     * 256.
     */
    public static final int[] sinTable = {
            0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256
    };


    /**
     * The angle unit is one 72nd of a turn, and the four quadrants reuse the quarter table by
     * mirroring and negating: 20 gives sinTable[16] = 252 and 40 gives -sinTable[4] = -87. A
     * negative i leaves a negative remainder after %=, so callers must pass non-negative angles.
     */
    public static int sineOf(int i) {
        i %= 72;
        if(i <= 18) {
            return sinTable[i];
        }
        if(i <= 36) {
            return sinTable[36 - i];
        }
        if(i <= 54) {
            return -sinTable[i - 36];
        } else {
            return -sinTable[72 - i];
        }
    }

    /**
     * Adding 18 steps, a quarter turn, turns sine into cosine: cosineOf(0) = sineOf(18) = 256.
     */
    public static int cosineOf(int i) {
        return sineOf(i + 18);
    }

    /**
     * Bounds given in either order are swapped first and both are inclusive, so clampToBounds(300,
     * 255, 0) returns 255.
     */
    public static int clampToBounds(int value, int lowerBound, int upperBound) {
        int target = value;
        if(lowerBound > upperBound) {
            int temp = upperBound;
            upperBound = lowerBound;
            lowerBound = temp;
        }
        if(target > upperBound) {
            target = upperBound;
        } else if(value < lowerBound) {
            target = lowerBound;
        }
        return target;
    }

    /**
     * Clamps to 0..upperLimit; a negative upperLimit also works because clampToBounds swaps the
     * bounds.
     */
    public static int clampTo(int val, int upperLimit) {
        return clampToBounds(val, 0, upperLimit);
    }

    /**
     * A value that has left the inclusive range is moved back by one span (upper - lower + 1),
     * once only: (12, 0, 9) gives 2, but 25 gives 15 and stays out of range.
     */
    public static int wrapAround(int value, int lowerBound, int upperBound) {
        int adjustedValue = value;
        if(lowerBound > upperBound) {
            int temp = upperBound;
            upperBound = lowerBound;
            lowerBound = temp;
        }
        if(adjustedValue > upperBound) {
            adjustedValue -= upperBound - lowerBound + 1;
        } else if(value < lowerBound) {
            adjustedValue += upperBound - lowerBound + 1;
        }
        return adjustedValue;
    }

    /**
     * One generator, seeded from the clock when the class loads, so both random helpers draw from
     * the same sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Takes the absolute value of a random int modulo the span and adds minValue, so (3, 5) gives
     * 3, 4 or 5 with both ends included; reversed limits are swapped.
     */
    public static int randomRange(int minValue, int maxValue) {
        if(maxValue < minValue) {
            int temp = maxValue;
            maxValue = minValue;
            minValue = temp;
        }
        return Math.abs(random.nextInt()) % (maxValue - minValue + 1) + minValue;
    }

    /**
     * The range 0..maxValue is inclusive, so randomUpTo(0) always returns 0.
     */
    public static int randomUpTo(int maxValue) {
        return Math.abs(random.nextInt()) % (maxValue + 1);
    }

    /**
     * Edges are inclusive, so a point lying on right or bottom counts as inside.
     */
    public static boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        return x <= right && x >= left && y <= bottom && y >= top;
    }

    /**
     * The rectangles are given by corners (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4), smaller
     * coordinate first; shared edges count as overlap, so x ranges 0..10 and 10..20 overlap.
     */
    public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return x1 <= x4 && x2 >= x3 && y1 <= y4 && y2 >= y3;
    }


    /**
     * Strips one trailing comma and, when the text starts with a quote, its first and last
     * characters. separator and altSeparator only size the result array, at their count plus one,
     * so an empty string yields one empty part.
     */
    private static String[] splitText(String s, char separator, char altSeparator) {
        if(s == null) {
            return null;
        }
        if(s.endsWith("\uFF0C") || s.endsWith(",")) {
            s = s.substring(0, s.length() - 1);
        }
        if(s.startsWith("'")) {
            s = s.substring(1, s.length() - 1);
        }
        int start = 0;
        int count = 1;
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) == separator || s.charAt(i) == altSeparator) {
                count++;
            }
        }

        String parts[] = new String[count];
        parts[0] = "";
        int index = 0;
        int pos = 0;
        // Splitting always happens at ASCII and full-width commas.
        while(pos < s.length()) {
            // Advances pos to the next comma or to the end, and the text before it becomes the
            // next part.
            for(; pos < s.length() && s.charAt(pos) != '\uFF0C' && s.charAt(pos) != ','; pos++) {
                ;
            }
            parts[index] = s.substring(start, pos);
            index++;
            if(pos < s.length() && (s.charAt(pos) == ',' || s.charAt(pos) == '\uFF0C')) {
                pos++;
            }
            start = pos;
        }

        // Slots the loop never filled stay null and are trimmed from the end: "1,2,," loses one
        // comma, is sized for three parts, fills two and returns {"1", "2"}.
        for(; parts[parts.length - 1] == null; ) {
            String shorter[] = new String[parts.length - 1];
            System.arraycopy(parts, 0, shorter, 0, shorter.length);
            parts = shorter;
        }

        return parts;
    }

    /**
     * Every part must be a decimal integer; Integer.parseInt throws NumberFormatException on an
     * empty part such as the middle of "1,,2".
     */
    public static int[] parseIntList(String s) {
        String parts[] = splitText(s, ',', '\uFF0C');
        int values[] = new int[parts.length];
        for(int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }

        return values;
    }

    /**
     * Scratch list shared by every wrapText call; it is cleared at the start of each call and
     * copied into a new array, so the returned lines do not share it.
     */
    public static Vector textLines = new Vector();

    /**
     * Breaks text at separator or newline and, when maxWidth is positive, before any character
     * that would push the measured width past maxWidth; null or empty input returns null.
     */
    public static String[] wrapText(String s, char separator, int maxWidth, boolean keepColorCodes) {
        if(s == null || s.length() <= 0) {
            return null;
        }
        textLines.removeAllElements();
        // Widths come from GameCanvas.smallFont, the same font measureTextWidth uses, so the lines
        // fit only when drawn in that font.
        Font font = GameCanvas.smallFont;
        int width = 0;
        StringBuffer buffer = new StringBuffer();
        for(int pos = 0; pos < s.length(); pos++) {
            char ch = s.charAt(pos);
            if(ch == separator || ch == '\n') {
                // Consecutive separators produce empty lines; a trailing separator does not,
                // because the final buffer is added only when it is non-empty.
                textLines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
                width = 0;
            } else if(ch == '#') {
                if(keepColorCodes) {
                    buffer.append((s.substring(pos, pos + 7)));
                }
                pos++;
            } else {
                if(maxWidth > 0 && width + font.charWidth(ch) > maxWidth) {
                    textLines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                    width = 0;
                    // Stepping pos back makes the loop read the same character again, now at the
                    // start of an empty line with width 0.
                    pos--;
                    continue;
                }
                width += font.charWidth(ch);
                buffer.append(ch);
            }
        }

        if(buffer.length() > 0) {
            textLines.addElement(buffer.toString());
        }
        String lines[] = new String[textLines.size()];
        textLines.copyInto(lines);
        return lines;
    }

    /**
     * Splits only at '|' and newlines, with no width limit.
     */
    public static String[] wrapLines(String s) {
        return wrapPipeLines(s, 0);
    }

    /**
     * Splits at '|' and newlines and, when maxWidth is positive, also wraps by pixel width; colour
     * codes are dropped.
     */
    public static String[] wrapPipeLines(String s, int maxWidth) {
        return wrapLinesBy(s, '|', maxWidth);
    }

    public static String[] wrapLinesBy(String s, char separator, int maxWidth) {
        return wrapText(s, separator, maxWidth, false);
    }

    /**
     * Requests a collection, then sleeps for millis milliseconds to give the collector time; an
     * interruption just ends the sleep early.
     */
    public static void collectGarbage(int millis) {
        try {
            System.gc();
            Thread.sleep(millis);
        } catch(InterruptedException interruptedexception) {
        }
    }

    /**
     * As with System.arraycopy, src and dest must be arrays of compatible types and both ranges
     * must lie inside them.
     */
    public static void copyArray(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }


    /**
     * A null input yields an empty array rather than null, so callers can loop over the result
     * without a null check.
     */
    public static short[] cloneShorts(short values[]) {
        if(values == null) {
            return new short[0];
        }
        short copy[] = new short[values.length];
        copyArray(values, 0, copy, 0, values.length);
        return copy;
    }


    /**
     * Nulls every element so the referenced objects can be collected while the array itself stays
     * alive; assigning null to items changes only the local parameter.
     */
    public static void clearArray(Object items[]) {
        if(items != null) {
            for(int i = 0; i < items.length; i++) {
                items[i] = null;
            }

            items = null;
        }
    }

    /**
     * Sums per-character widths in GameCanvas.smallFont, the font wrapText measures with; a null
     * string throws.
     */
    public static int measureTextWidth(String s) {
        int width = 0;
        for(int j = 0; j < s.length(); j++) {
            width += GameCanvas.smallFont.charWidth(s.charAt(j));
        }

        return width;
    }

    /**
     * Linear search that returns the first matching index, or -1 when there is none.
     */
    public static int indexOfValue(int val, int[] array) {
        int found = -1;
        for (int j = 0; j < array.length; j++) {
            if (val == array[j]) {
                found = j;
                break;
            }
        }
        return found;
    }

    /**
     * Each short is widened to int before comparing, so an int outside the short range never
     * matches.
     */
    public static int indexOfShort(int val, short[] array) {
        int found = -1;
        for (int j = 0; j < array.length; j++) {
            if (val == array[j]) {
                found = j;
                break;
            }
        }
        return found;
    }

    public static boolean containsShort(short i, short[] array) {
        for(int j = 0; j < array.length; j++) {
            if (i == array[j]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a sorted copy and leaves values untouched; each position i is compared with every
     * later element and swapped with any smaller one, which is O(n squared). With unique set, {3,
     * 1, 3, 2} sorts to {1, 2, 3, 3} and shrinks to {1, 2, 3}.
     */
    public static short[] sortedUnique(short values[], boolean unique) {
        if(values == null) {
            return new short[0];
        }
        short sorted[] = new short[values.length];
        System.arraycopy(values, 0, sorted, 0, values.length);
        for(int i = 0; i < sorted.length; i++) {
            for(int k = i + 1; k < sorted.length; k++) {
                if(sorted[i] > sorted[k]) {
                    short tmp = sorted[i];
                    sorted[i] = sorted[k];
                    sorted[k] = tmp;
                }
            }

        }

        if(unique) {
            short distinct[] = new short[values.length];
            int count = 0;
            for(int i = 0; i < sorted.length; i++) {
                boolean isNew = true;
                // Each element is checked against every distinct value kept so far, not only the
                // previous one.
                for(int k = 0; k < count; k++) {
                    if(sorted[i] == distinct[k]) {
                        isNew = false;
                        break;
                    }
                }

                if(isNew) {
                    distinct[count++] = sorted[i];
                }
            }

            // The result is trimmed to exactly count entries.
            sorted = new short[count];
            System.arraycopy(distinct, 0, sorted, 0, count);
        }
        return sorted;
    }


    /**
     * Formats the current local time as month/day hour:minute. Calendar months are zero-based, so
     * 1 is added; the month is not zero-padded, while day, hour and minute are padded to two
     * digits.
     */
    public static String formatNow() {
        Date date = new Date();
        StringBuffer buffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int i = calendar.get(Calendar.MONTH);
        buffer.append(i + 1);
        buffer.append("/");
        i = calendar.get(Calendar.DAY_OF_MONTH);
        if(i <= 9) {
            buffer.append("0");
        }
        buffer.append(i);
        buffer.append(" ");
        i = calendar.get(Calendar.HOUR_OF_DAY);
        if(i <= 9) {
            buffer.append("0");
        }
        buffer.append(i);
        buffer.append(":");
        i = calendar.get(Calendar.MINUTE);
        if(i <= 9) {
            buffer.append("0");
        }
        buffer.append(i);
        return buffer.toString();
    }


    /**
     * Counts matching pairs rather than distinct values, so {1, 1} against {1} gives 2; the short
     * counter wraps past 32767.
     */
    public static short countCommon(short first[], short second[]) {
        short count = 0;
        for(int i = 0; i < first.length; i++) {
            for(int k = 0; k < second.length; k++) {
                if(first[i] == second[k]) {
                    count++;
                }
            }

        }

        return count;
    }


    /**
     * Gradients keyed by their arguments; entries are never removed, so each distinct request
     * stays in memory.
     */
    private static Hashtable curveCache = new Hashtable();

    /**
     * A repeated (from, to, length, mirrored) request returns the cached array, so every caller
     * gets the same array object and must not modify it.
     */
    public static int[] makeGradient(int length, int from, int to, boolean mirrored) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(from).append(',');
        stringBuffer.append(to).append(',');
        stringBuffer.append(length).append(',');
        stringBuffer.append(mirrored);
        String key = stringBuffer.toString();
        if(curveCache.containsKey(key)) {
            return (int[]) curveCache.get(key);
        }
        int curve[];
        if(mirrored) {
            // The mirrored form rises from from to to and falls back again. For length 5 the half
            // has 2 entries, written at indexes 0/4 and 1/3, and index 2 gets to; for an even
            // length the middle assignment overwrites one of the mirrored entries.
            int half[] = buildCurve(length / 2, from, to);
            curve = new int[length];
            for(int j = 0; j < half.length; j++) {
                curve[j] = half[j];
                curve[length - j - 1] = half[j];
            }

            curve[length / 2] = to;
        } else {
            curve = buildCurve(length, from, to);
        }
        curveCache.put(key, curve);
        return curve;
    }

    /**
     * Entry step is interpolateColor(step, length) with step running 0..length-1, so the last
     * entry stops one step short of to: 0 to 0xff over 4 gives blue 0, 63, 127, 191.
     */
    public static int[] buildCurve(int length, int from, int to) {
        int curve[] = new int[length];
        for(int step = 0; step < length; step++) {
            curve[step] = interpolateColor(step, length, from, to);
        }

        return curve;
    }

    /**
     * Interpolates each ARGB channel separately, with integer division truncating toward zero. A
     * step at or below 0 returns from and one at or above steps returns to, so steps of 0 never
     * divide.
     */
    public static int interpolateColor(int step, int steps, int from, int to) {
        if(step <= 0) {
            return from;
        }
        if(step >= steps) {
            return to;
        }
        int a = from >> 24 & 0xff;
        int r = from >> 16 & 0xff;
        int g = from >> 8 & 0xff;
        int b = from & 0xff;
        // Each channel result stays within 0..255, so adding the shifted channels works like OR;
        // an alpha of 128 or more makes the int negative.
        return (a + ((to >> 24 & 0xff) - a) * step / steps << 24) + ((r + ((to >> 16 & 0xff) - r) * step / steps << 16) + ((g + ((to >> 8 & 0xff) - g) * step / steps << 8) + (b + ((to & 0xff) - b) * step / steps)));
    }

    /**
     * Vibrates for duration milliseconds, and only when slot 2 of GameUi.settings holds 1.
     */
    public static void vibrate(int duration) {
        if(GameUi.settings[2] == 1) {
            Display.getDisplay(GameMIDlet.instance).vibrate(duration);
        }
    }

    // 声音代码。。。

    public static boolean soundOn = false;
    /**
     * Index of the track last requested, or -1 for none; stopMusic does nothing while it is -1.
     */
    public static int currentSound = -1;
    /**
     * Loop flag of the last request, reused by replayMusic.
     */
    public static boolean soundLoop = true;
    /**
     * Current MIDI player, or null when no track is loaded; stopMusic closes it and sets it back
     * to null.
     */
    public static Player player;
    public static VolumeControl volumeControl;
    /**
     * Level passed on by playSound and replayMusic; VolumeControl levels run from 0 to 100.
     */
    public static int musicVolume = 50;

    /**
     * Reads the packed resource /s.bin: an int file count, one int offset per file, then the files
     * in order, each file's size being the difference of consecutive offsets. Files before index
     * are skipped, and the chosen one is read into memory and handed to a MIDI player, which is
     * realized and prefetched. Any failure ends the load quietly, and an index past the last file
     * creates no player.
     */
    private static void loadMusic(int index) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));

            int totalFiles = stream.readInt();
            int[] offsets = new int[totalFiles];
            for(int k = 0; k < totalFiles; k++) {
                offsets[k] = stream.readInt();
            }

            int currentFile = 0;
            while(currentFile < totalFiles) {
                int fileSize = 0;
                // Only the differences between offsets are used, so the skipping depends on the
                // files being stored in the same order as their offsets.
                if (currentFile < totalFiles - 1) {
                    fileSize = offsets[currentFile + 1] - offsets[currentFile];
                } else {
                    fileSize = stream.available(); // the last file runs to the end of the pack
                }
                if(currentFile < index) {
                    stream.skipBytes(fileSize);
                    currentFile++;
                } else {
                    byte[] fileData = new byte[fileSize];
                    stream.readFully(fileData);

                    ByteArrayInputStream inputStream = new ByteArrayInputStream(fileData);

                    player = Manager.createPlayer(inputStream, "audio/midi");
                    inputStream.close();

                    player.realize();
                    player.prefetch();
                    fileData = null;
                    inputStream = null;

                    stream.close();
                    stream = null;

                    // The volume control is fetched after prefetch, and the stored musicVolume is
                    // applied straight away.
                    volumeControl = (VolumeControl)player.getControl("VolumeControl");
                    setVolume(musicVolume);
                    return;
                }
            }
        } catch (Throwable throwable) {
            return;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The argument shadows the field musicVolume and is not stored. A positive value sets soundOn
     * and, when a player and a control exist, the level; zero or less clears soundOn and stops and
     * closes the current track.
     */
    public static void setVolume(int musicVolume) {
        GameUtils.soundOn = musicVolume > 0;
        if (soundOn) {
            if (player != null && volumeControl != null) {
                volumeControl.setLevel(musicVolume);
            }
        } else {
            stopMusic();
        }
    }

    /**
     * Repeats the request recorded in currentSound and soundLoop at the current musicVolume.
     */
    public static void replayMusic() {
        playSoundWithVolume(currentSound, soundLoop, musicVolume);
    }

    public static void playSound(int index, boolean loop) {
        playSoundWithVolume(index, loop, musicVolume);
    }

    /**
     * A negative index or a zero volume only records the request, and while GameCanvas.paused
     * nothing is recorded. If the same track is already playing, only its volume is set; otherwise
     * the old track is stopped, the request recorded and, if soundOn, the track is loaded and
     * started. soundOn starts false and only setVolume sets it, so setVolume must be called with a
     * positive level before anything plays.
     */
    private static void playSoundWithVolume(int index, boolean loop, int musicVolume) {
        if (index < 0 || musicVolume <= 0) {
            currentSound = index;
            soundLoop = loop;
            return;
        }

        if (GameCanvas.paused) {
            return;
        }

        if (currentSound == index && player != null && player.getState() == Player.STARTED) {
            setVolume(musicVolume);
            return;
        }

        try {
            // stopMusic runs while currentSound still names the old track, because it returns
            // early when currentSound is -1.
            if (currentSound != index) {
                stopMusic();
            }

            currentSound = index;
            soundLoop = loop;

            if (!soundOn) {
                return;
            }

            if (player == null) {
                loadMusic(currentSound);
                if (player == null) {
                    return;
                }
            }

            // setLoopCount is not allowed while the player is STARTED, so a running player is
            // stopped first.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }

            if (loop) {
                // A loop count of -1 repeats without end, and 1 plays the track once.
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }

            player.start();
            setVolume(musicVolume);
        } catch (MediaException mediaException)  {
        }
    }

    /**
     * Tears the player down in MMAPI order: stop if started, deallocate if prefetched, then close.
     * player is cleared so the next play reloads from the pack, and errors are logged through
     * Game.logError.
     */
    public static void stopMusic() {
        if (currentSound == -1) {
            return;
        } else {
            if (player == null) {
                return;
            }

            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }

                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }

                player.close();
                player = null;
            } catch (Throwable throwable) {
                Game.logError("loadsound ", throwable);
            }
        }
    }


    public static void pauseAll() {
    }

    /**
     * True only when the application property X6GAME, once trimmed, equals TRUE exactly, case
     * included; a missing property gives false.
     */
    public static boolean isBrandedBuild() {
        String s = GameMIDlet.instance.getAppProperty("X6GAME");
        if (s != null && s.trim().equals("TRUE")) {
            return true;
        }
        return false;
    }

    /**
     * Passes url to platformRequest and returns its result, which is true when the MIDlet must
     * exit before the request can be handled; any exception gives false.
     */
    public static boolean openUrl(String url, boolean option) {
        boolean opened = false;
        try {
            opened = GameMIDlet.instance.platformRequest(url);
            return opened;
        } catch (Exception exception) {
            return opened;
        }
    }

    /**
     * True when indexOfShort finds the value anywhere in values.
     */
    public static boolean containsShortValue(int value, short values[]) {
        return indexOfShort(value, values) >= 0;
    }

    /**
     * True when indexOfValue finds the value anywhere in values.
     */
    public static boolean containsValue(int value, int values[]) {
        return indexOfValue(value, values) >= 0;
    }

    /**
     * Returns fixed text or an application property for a type code; codes with no case keep the
     * default "ERROR", and the property cases return null when the property is absent.
     */
    public static String getInfoText(byte type) {
        String s = "ERROR";
        switch(type) {
            case 0:
                s = "\u3010\u64cd\u4f5c\u8bf4\u660e\u3011|\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|7\u952e\uff1a\u5267\u60c5\u63d0\u793a|9\u952e\uff1a\u51cc\u6ce2\u5fae\u6b65|1\u952e\uff1a\u6280\u80fd\u5347\u7ea7|3\u952e\uff1a\u6e38\u620f\u8bf4\u660e|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355|";
                break;

            case 1:
                s = "\u300a\u5251\u795e\u4e00\u7b11-\u51b3\u6218\u7d2b\u7981\u57ce\u300b|\u7248\u672c\uff1a1.0.0|\u793a\u4f8b\u5de5\u4f5c\u5ba4|\u5ba2\u670d\u7535\u8bdd: |000-00000000-000|\u5ba2\u670d\u90ae\u7bb1\uff1a|support@studio.example";
                break;

            case 2:
                // The inner switch selects on the constant 13, which matches none of its labels,
                // so case 2 returns the default branch's text.
                switch(13) {
                    case 0:
                        break;

                    case 5:
                        if(SmsChargeSender.sendCount == 0) {
                            s = "\u4fe1\u606f\u8d391\u5143/\u6761(\u51712\u6761\uff0c\u5408\u8ba12\u5143)\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39,\u5ba2\u670d\u7535\u8bdd:000-00000000";
                        } else {
                            s = "\u4fe1\u606f\u8d391\u5143/\u6761(\u51711\u6761\uff0c\u5408\u8ba11\u5143\uff0c\u60a8\u5df2\u7ecf\u53d1\u9001\u8fc71\u6761\u4e86)\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39,\u5ba2\u670d\u7535\u8bdd:000-00000000";
                        }
                        break;

                    case 10:
                        s = "\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09";
                        break;

                    case 12:
                        if(Game.paidSmsCount < 10) {
                            s = "\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39,10\u6761\u5c01\u9876\uff09";
                        } else {
                            s = "\u4f60\u5df2\u6d88\u8d3910\u6761\uff0c\u6b64\u529f\u80fd\u514d\u8d39\u3002";
                        }
                        break;

                    default:
                        s = "\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09";
                        break;
                }
                break;

            case 3:
                s = "Nokia";
                break;

            case 4:
                s = "DS";
                break;

            case 5:
                s = GameMIDlet.instance.getAppProperty("Channel-ID");
                break;

            case 6:
                s = "\uff08\u6b64\u5904\u8d2d\u4e70\u5c06\u5f00\u542f\u6240\u6709\u5267\u60c5\uff09\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09";
                break;

            case 7:
                s = "\u9700\u82b1\u8d398000\u94f6\u3002";
                break;

            case 10:
                s = GameMIDlet.instance.getAppProperty("MIDlet-Version");
                break;

            case 20:
                s = GameMIDlet.instance.getAppProperty("GameCenterUrl");
                break;

            case 21:
                s = "http://wap.studio.example";
                break;

            case 22:
                s = "http://down.d.cn/cp/YOUR_PROVIDER_PAGE";
                break;

            case 25:
                s = "http://155.cn/com.php?id=YOUR_PROVIDER_ID";
                break;

            case 26:
                s = "http://wap.sjxyx.com/changshang/YOUR_PROVIDER_PAGE.asp";
                break;

            case 27:
                s = "http://wap3.cn/?cid=YOUR_CHANNEL_ID";
                break;

            case 29:
                s = "http://g.uc.cn/ucgame/wap/provider?id=YOUR_PROVIDER_ID&ch=YOUR_CHANNEL_ID";
                break;

            case 100:
                s = new String(new byte[] { 106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116 });
                break;

            case 101:
                s = new String(new byte[] { 101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114 });
                break;

            case 102:
                s = new String(new byte[] { 88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110 });
                break;

            case 103:
                s = new String(new byte[] { 88, 77, 101, 115, 115, 97, 103, 101 });
                break;

            default:
                break;
        }
        return s;
    }

    public static void onTick(int i) {
    }


    /**
     * Copies a srcWidth-wide pixel block into a destWidth-wide buffer at (x, y), clipped at the
     * destination's right and bottom edges; with transparent set, zero pixels in src are skipped
     * so the destination shows through. With destWidth 10 and srcWidth 4 at x = 8, only columns 8
     * and 9 are copied. x and y must be non-negative, because only the far edges are clipped.
     */
    public static void copyTileRegion(int dest[], int destWidth, int src[], int srcWidth, int x, int y, boolean transparent) {
        // Row counts round up, so a buffer whose length is not a multiple of its width counts its
        // partial last row.
        int destRows = dest.length / destWidth + (dest.length % destWidth != 0 ? 1 : 0);
        int srcRows = src.length / srcWidth + (src.length % srcWidth != 0 ? 1 : 0);
        for(int row = y; row < Math.min(destRows, y + srcRows); row++) {
            for(int col = x; col < Math.min(destWidth, x + srcWidth); col++) {
                int destIndex = col + row * destWidth;
                int srcIndex = (col - x) + (row - y) * srcWidth;
                if(!transparent || src[srcIndex] != 0) {
                    dest[destIndex] = src[srcIndex];
                }
            }

        }

    }

    public static boolean enabled = false;
    public static int[] xOffsets = {
            0, 10, 20, 30
    };
    public static int[] yOffsets = {
            0, 10, 20, 30
    };
    public static int[] sizes = {
            40, 40
    };
    public static int fadeDuration = 60;

    /**
     * Palette length in bytes, written by findPaletteChunk and read by applyPaletteEffect and
     * loadFilteredImage; because this is shared static state, image filtering must not run on two
     * threads at once.
     */
    public static int pixelDataSize = 0;

    public static String lastText = "";
    /**
     * Holds 14 entries, as do descriptionTexts and resultMessages.
     */
    public static final String[] promptTexts = {
            "\u5f00\u542f\u591a\u500d\u7ecf\u9a8c:", "\u91d1\u94b1\u4e0d\u8db3?",
            "\u590d\u6d3b\u961f\u53cb\uff1f", "\u60f3\u8ba9\u6bd5\u65b9\u52a0\u5165\u961f\u4f0d\u5417\uff1f",
            "\u6253\u5f00\u7b49\u7ea7\u4e0a\u9650:", "\u89e3\u9664\u52aa\u6c14\u9650\u5236:",
            "\u60f3\u8981\u5f00\u901a\u5267\u60c5\u5956\u52b1\u5417\uff1f", "\u5b66\u4e60\u51cc\u6ce2\u5fae\u6b65:",
            "\u5b66\u4e60\u5999\u624b\u7a7a\u7a7a:", "\u8d2d\u4e70\u6253\u6298\u5361:",
            "\u5f00\u542f\u5373\u65f6\u5b58\u6863:", "\u5267\u60c5\u5f00\u542f\uff1a", "\u804c\u4e1a\u5207\u6362\uff1a",
            "\u53d1\u52a8\u4e0a\u53e4\u795e\u529b\uff1a"
    };
    public static final String[] descriptionTexts = {
            "\u7ec3\u7ea7\u7ecf\u9a8c\u6c38\u4e45\u52a0\u500d\uff0c\u9644\u90011000\u94f6",
            "\u83b7\u8d605000\u94f6\uff0c\u518d\u90013000\u94f6\u3002",
            "\u590d\u6d3b\u5168\u4f53\u961f\u53cb\uff0c\u8840\u7cbe\u5168\u6ee1\uff0c\u9644\u90011000\u94f6\u3002",
            "\u4e3a\u6bd5\u65b9\u89e3\u9664\u9501\u5fc3\u4e4b\u9635\u4f7f\u4e4b\u52a0\u5165\u6218\u6597\uff0c",
            "\u89d2\u8272\u7b49\u7ea7\u8fbe\u5230\u4e0a\u9650\uff0c\u6253\u5f00\u89d2\u8272\u768445\u7ea7\u9650\u5236\uff0c\u9644\u90011000\u94f6\u3002",
            "\u89e3\u9664\u6012\u6c14\u9650\u5236\uff0c", "\u5f00\u901a\u6240\u6709\u5267\u60c5\u5956\u52b1\uff0c",
            "\u6c38\u4e45\u4e60\u5f97\u51cc\u6ce2\u5fae\u6b65\uff0c\u9644\u90011000\u94f6\uff0c",
            "\u6c38\u4e45\u4e60\u5f97\u5999\u624b\u7a7a\u7a7a\uff0c\u9644\u90011000\u94f6\uff0c",
            "\u8d2d\u4e70\u6253\u6298\u5361\u4eab\u53d7\u4e94\u6298\u4f18\u60e0\uff0c",
            "\u6c38\u4e45\u5f00\u542f\u5373\u65f6\u5b58\u6863\u529f\u80fd\uff0c",
            "\u5f00\u542f\u540e\u7eed\u6240\u6709\u5267\u60c5,\u4e0e\u795e\u4e50\u4e00\u8d77\u8ffd\u6c42\u68a6\u60f3\uff1f",
            "\u662f\u5426\u5b66\u4e60\u804c\u4e1a\u5207\u6362\uff0c",
            "\u662f\u5426\u4f7f\u7528\u201c\u4e0a\u53e4\u795e\u529b\uff0c\u7834\u706d\u6606\u4ed1\uff01\u201d\u79d2\u6740\u6240\u6709\u654c\u4eba\uff0c\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528\u3002\u9644\u8d601000\u94f6\u3002"
    };
    /**
     * Built once when the class initializes, so the second message embeds the value
     * Game.rewardSilver had at that moment, and later changes to it do not appear.
     */
    public static final String[] resultMessages = {
            "\u83b7\u53d6\u591a\u500d\u7ecf\u9a8c\u6210\u529f\uff0c\u8be5\u529f\u80fd\u5df2\u50a8\u5b58",
            "\u60a8\u83b7\u5f97\u4e86" + Game.rewardSilver + "\u4e24|\u8bf7\u60a8\u6ce8\u610f\u5373\u65f6\u5b58\u6863",
            "\u961f\u53cb\u5168\u90e8\u590d\u6d3b",
            "\u6210\u529f\u89e3\u9664\u9501\u5fc3\u4e4b\u9635\uff0c\u6bd5\u65b9\u968f\u65f6\u53ef\u4ee5\u52a0\u5165\u6218\u6597",
            "\u7b49\u7ea7\u9650\u5236\u5df2\u7ecf\u89e3\u9664", "\u6012\u6c14\u9650\u5236\u5df2\u7ecf\u89e3\u9664",
            "\u6240\u6709\u5267\u60c5\u5956\u52b1\u5df2\u7ecf\u5f00\u901a",
            "\u5b66\u4f1a\u4e86\u51cc\u6ce2\u5fae\u6b65\u3002\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70",
            "\u5b66\u4f1a\u4e86\u5999\u624b\u7a7a\u7a7a\u3002\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70",
            "\u4eca\u540e\u8d2d\u7269\u5c06\u4eab\u53d7\u4e94\u6298\u4f18\u60e0\u3002",
            "\u5373\u65f6\u5b58\u6863\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70",
            "\u795e\u4e50\u60a0\u7136\u4e00\u7b11\uff01", "\u4e60\u5f97\u804c\u4e1a\u5207\u6362",
            "\u201c\u4e0a\u53e4\u795e\u529b\uff0c\u7834\u706d\u6606\u4ed1\uff01\u201d"
    };

    public static String pendingText = null;
    public static String serverCode = "888";

    public static String errorText = null;

    public static int panelWidth = 58;
    public static int panelHeight = 15;
    public static int panelSpacing = 101;
    public static int panelOffset = 0;

    public static boolean paused = false;

    public static boolean musicEnabled = true;
    public static boolean vibrateEnabled = true;
}
