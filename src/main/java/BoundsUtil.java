import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Static helpers: rectangles {left, top, right, bottom}, distances and angles in integers, random
 * numbers, wrapping, 4-byte big-endian ints in byte buffers, and the tables read from /cfg.
 */
public class BoundsUtil {
    static Random rng = new Random();

    /**
     * The sine of the quarter turn in equal steps, scaled by 1024 (from /cfg, see load). Angles are
     * counted in these steps: with 91 entries a step is one degree and a full turn is 360.
     */
    static short[] sines;

    /**
     * n big-endian 4-byte ints.
     */
    public static int[] readInts(DataInputStream in, int n) throws IOException {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * The sine table block of /cfg: u8 count (at least 2), then count s16 values, the sine of
     * i / (count - 1) of a quarter turn times 1024 (count 91: sin 0..90 degrees).
     */
    public static void load(DataInputStream in) throws IOException {
        sines = new short[in.readByte() & 0xff];
        for (int i = 0; i < sines.length; i++) {
            sines[i] = in.readShort();
        }
    }

    public static boolean isFlagSet(int[] table, int index) {
        return table[index] != 0;
    }

    /**
     * A random int from lo up to but not including hi (lo when hi <= lo).
     */
    public static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + rng.nextInt(hi - lo);
    }

    /**
     * v wrapped into 0 .. n-1 (see below).
     */
    public static int wrap(int v, int n) {
        return wrap(v, 0, n);
    }

    /**
     * v brought into min .. max-1: past the last value comes the first, before the first comes the
     * last (min when the range is empty).
     */
    public static int wrap(int v, int min, int max) {
        if (max <= min || v >= max) {
            return min;
        }
        return v < min ? max - 1 : v;
    }

    public static int readInt(byte[] buf, int off) {
        return ((buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8)
                | (buf[off + 3] & 0xff);
    }

    public static void writeInt(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >> 24);
        buf[off + 1] = (byte) (v >> 16);
        buf[off + 2] = (byte) (v >> 8);
        buf[off + 3] = (byte) v;
    }

    /**
     * (x, y) lies in rect: left and top inclusive, right and bottom exclusive.
     */
    public static boolean contains(short[] rect, int x, int y) {
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    /**
     * The two rects overlap.
     */
    public static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * The two rects overlap or meet at an edge.
     */
    public static boolean touches(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * Grows rect by d on every side, or shrinks it when grow is false.
     */
    public static void expand(short[] rect, int d, boolean grow) {
        if (!grow) {
            d = -d;
        }
        rect[0] -= d;
        rect[1] -= d;
        rect[2] += d;
        rect[3] += d;
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /**
     * acc becomes the union of acc and r, both {left, top, right, bottom}. An acc with right <
     * left is empty and takes r.
     */
    public static void mergeBounds(int[] acc, int[] r) {
        if (acc[2] < acc[0]) {
            System.arraycopy(r, 0, acc, 0, 4);
            return;
        }
        if (r[0] < acc[0]) {
            acc[0] = r[0];
        }
        if (r[1] < acc[1]) {
            acc[1] = r[1];
        }
        if (r[2] > acc[2]) {
            acc[2] = r[2];
        }
        if (r[3] > acc[3]) {
            acc[3] = r[3];
        }
    }

    /**
     * The direction of (dx, dy) in table steps, clockwise from +x on the screen (y down), so that
     * cosScale and sinScale give a speed toward it. When exact is false it is rounded to the
     * nearest of the eight compass directions.
     */
    public static int angleOf(int dx, int dy, boolean exact) {
        int q = sines.length - 1;
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // the smallest angle of the quarter whose tangent reaches ay / ax
        int a = 0;
        while (a < q && sines[a] * ax < sines[q - a] * ay) {
            a++;
        }
        if (dx < 0) {
            a = dy < 0 ? 2 * q + a : 2 * q - a;
        } else if (dy < 0) {
            a = 4 * q - a;
        }
        if (!exact) {
            int step = q / 2;
            a = (a + step / 2) / step * step;
        }
        return a % (4 * q);
    }

    static int sine(int angle) {
        int q = sines.length - 1;
        angle = (angle % (4 * q) + 4 * q) % (4 * q);
        if (angle <= q) {
            return sines[angle];
        }
        if (angle <= 2 * q) {
            return sines[2 * q - angle];
        }
        if (angle <= 3 * q) {
            return -sines[angle - 2 * q];
        }
        return -sines[4 * q - angle];
    }

    /**
     * v times the cosine of angle (table steps).
     */
    public static int cosScale(int v, int angle) {
        return v * sine(angle + sines.length - 1) >> 10;
    }

    /**
     * v times the sine of angle (table steps).
     */
    public static int sinScale(int v, int angle) {
        return v * sine(angle) >> 10;
    }
}
