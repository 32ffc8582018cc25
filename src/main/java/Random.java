/**
 * 随机数：range 含两端。
 */
public final class Random {
    static java.util.Random source = new java.util.Random();

    /** A value from min to max, both included; max must not be below min. */
    public static int range(int min, int max) {
        return min + source.nextInt(max - min + 1);
    }
}
