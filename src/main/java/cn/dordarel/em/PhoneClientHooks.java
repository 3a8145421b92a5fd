/*
 * Holds a swappable opener; until install runs, open() runs an empty lambda.
 */
package cn.dordarel.em;

public final class PhoneClientHooks {
    private static Runnable opener = () -> {
    };

    private PhoneClientHooks() {
    }

    public static void install(Runnable clientOpener) {
        opener = clientOpener;
    }

    public static void open() {
        opener.run();
    }
}
