/*
 * Provides integer fixed-point math in which 64 means 1.0, with multiply and divide widened to
 * long, and table-driven trigonometry in fixed-point degrees. sine and cosine fold any angle onto
 * the first-quadrant sine table, and angleFromRatio turns a ratio into whole degrees by a binary
 * search of the tangent table. pow multiplies out the whole part of the exponent and treats the
 * fraction as e raised to logFixed(base) times that fraction. The only shared state is the static
 * tables, which the methods only read.
 */
package app.audio;

import app2.AppHost;

/* Fixed-point math with 6 fractional bits; angles are degrees in the same format (5760 = 90 degrees). */
public final class FixedPitchMath extends AppHost {
    // e^0 .. e^4 in fixed point
    private static final int[] EXP_TABLE = {64, 173, 472, 1285, 3494};
    static final int E = EXP_TABLE[1];
    // sine of 0..90 degrees, one entry per degree
    static final short[] SINE_TABLE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 41, 42, 43, 44, 45, 46, 46, 47, 48, 49, 49, 50, 51, 51, 52, 53, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 64};

    // tangent thresholds, one per degree, searched by searchBreak
    static final int[] TANGENT_TABLE = {0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 29, 30, 31, 33, 34, 36, 37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 54, 56, 58, 60, 62, 65, 67, 69, 72, 74, 77, 80, 83, 86, 89, 93, 96, 100, 104, 108, 113, 117, 122, 128, 134, 140, 147, 154, 162, 171, 180, 191, 202, 216, 230, 247, 266, 288, 314, 345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444, 7333, 33554431};

    public static final int roundUp(int x) {
        // Adding half and masking off the six fraction bits rounds to the nearest whole value,
        // halves upward: 96 (1.5) becomes 128, and 95 becomes 64.
        return (x + 32) & (-64);
    }

    /**
     * Joins a whole part and a fraction in thousandths: fromDecimal(1, 500) gives 64 + 32 = 96, i.e.
     * 1.5.
     */
    public static final int fromDecimal(int whole, int thousandths) {
        // A fraction below 1/64 truncates to nothing, so 15 thousandths adds 0.
        return (whole << 6) + ((thousandths << 6) / 1000);
    }

    public static final int toInt(int x) {
        return x >> 6;
    }

    public static final int multiply(int a, int b) {
        // The product is widened to long so it cannot overflow before the shift.
        return (int) ((((long) a) * b) >> 6);
    }

    public static final int fromInt(int x) {
        return x << 6;
    }

    public static final int divide(int a, int b) {
        // The shift is done in long to keep precision, and results outside int are clamped; a b of
        // zero throws ArithmeticException.
        long r = (((long) a) << 6) / b;
        if (r > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return r < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) r;
    }

    public static final int sqrt(int x) {
        if (x == 0) {
            return 0;
        }
        int approx = (x + 64) >> 1;
        for (int i = 0; i < 16; i++) {
            // Newton steps start from the midpoint of x and 1.0; for 256 (4.0) the estimate goes
            // 160, 131, 128 and then stays.
            approx = (approx + divide(x, approx)) >> 1;
        }
        return approx;
    }

    public static final int angleFromRatio(int x, int y) {
        if (y > 0) {
            // When x equals y the ratio is 64, which gives 45 degrees (2880).
            return searchBreak(divide(x, y));
        }
        if (y < 0) {
            return searchBreak(divide(x, y)) + 11520;
        }
        // When y is zero, the result is plus or minus 90 degrees, following the sign of x.
        return x > 0 ? 5760 : -5760;
    }

    public static final int sine(int i) {
        // The angle is reduced modulo 360 degrees (23040), and each quadrant is then mirrored onto
        // the 0..90 table, dropping the fractional degree; 150 degrees (9600) reads entry 30,
        // which is 32, or 0.5.
        int i2 = i % 23040;
        if (i2 < 0) {
            i2 += 23040;
        }
        return i2 <= 5760 ? SINE_TABLE[i2 >> 6] : i2 <= 11520 ? SINE_TABLE[180 - (i2 >> 6)] : i2 <= 17280 ? -SINE_TABLE[(i2 >> 6) - 180] : -SINE_TABLE[360 - (i2 >> 6)];
    }

    public static final int cosine(int x) {
        return sine(5760 - x);
    }

    private static int searchBreak(int value) {
        boolean isSmaller = value < 0;
        if (isSmaller) {
            value = -value;
        }
        int high = TANGENT_TABLE.length - 1;
        int low = 0;
        // The search keeps low as the largest index whose threshold does not exceed value, and the
        // final entry bounds it from above; the sign is restored afterwards.
        while (low + 1 != high) {
            int mid = (low + high) >> 1;
            if (value < TANGENT_TABLE[mid]) {
                high = mid;
                continue;
            }
            low = mid;
        }
        return (isSmaller ? -low : low) << 6;
    }

    public static final int pow(int base, int exponent) {
        boolean negative = exponent < 0;
        int abs = Math.abs(exponent);
        int whole = abs >> 6;
        int result = 64;
        // integer part of the exponent by repeated multiplication
        for (int i = 0; i < whole; i++) {
            result = multiply(result, base);
        }
        int value;
        if (base != 0) {
            // fractional part of the exponent as e^(ln(base) * fraction); a whole exponent needs
            // no log, so a negative base works there
            int exp = (abs & 0x3f) == 0 ? 0 : multiply(logFixed(base), abs & 0x3f);
            int fractionPower;
            if (exp != 0) {
                boolean expNegative = exp < 0;
                int expAbs = Math.abs(exp);
                int expWhole = expAbs >> 6;
                fractionPower = 64;
                // e to a whole power is built from steps of e^4 plus one table factor for the
                // remainder.
                for (int i = 0; i < expWhole / 4; i++) {
                    fractionPower = multiply(fractionPower, EXP_TABLE[4]);
                }
                if (expWhole % 4 > 0) {
                    fractionPower = multiply(fractionPower, EXP_TABLE[expWhole % 4]);
                }
                int expFraction = expAbs & 0x3f;
                if (expFraction > 0) {
                    // Taylor series of e^x
                    int factorial = 1;
                    int term = 64;
                    int sum = 0;
                    for (int i = 0; i < 16; i++) {
                        sum += term / factorial;
                        term = multiply(term, expFraction);
                        factorial *= i + 1;
                        // The loop stops once factorial exceeds term, at which point term /
                        // factorial adds 0, or when the term or the factorial overflows.
                        if (factorial > term || term <= 0 || factorial <= 0) {
                            break;
                        }
                    }
                    fractionPower = multiply(fractionPower, sum);
                }
                if (expNegative) {
                    fractionPower = divide(64, fractionPower);
                }
            } else {
                fractionPower = 64;
            }
            value = multiply(result, fractionPower);
        } else {
            value = 0;
        }
        return negative ? divide(64, value) : value;
    }

    private static int logFixed(int x) {
        int nextTay = 0;
        int y = x;
        int shift = 0;
        // x is halved down into [1.0, 2.0); 256 (4.0) needs two halvings, giving 88 here.
        while (y >= 128) {
            y >>= 1;
            shift++;
        }
        // each halving adds ln(2)
        int ln = shift * 44;
        if (y >= 64) {
            int y2 = y - 64;
            int res = 0;
            // This sums ln(1+t) = t - t^2/2 + t^3/3 ...; a nextTay of zero marks the first pass,
            // and a power that rounds to zero ends the loop.
            for (int i = 1; i < 20; i++) {
                if (nextTay == 0) {
                    nextTay = y2;
                } else {
                    nextTay = multiply(nextTay, y2);
                }
                if (nextTay == 0) {
                    break;
                }
                res += (i % 2 != 0 ? 1 : -1) * nextTay / i;
            }
            return ln + res;
        }
        // Below 1.0 it uses ln(y) = -ln(1/y).
        return -logFixed(divide(64, y));
    }
}
