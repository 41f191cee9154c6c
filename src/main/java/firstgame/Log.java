/*
 * Prints debug messages to standard output when one static flag is set; debug adds a "DEBUG: "
 * prefix and a newline, and debugPrint adds no newline.
 */
package firstgame;

class Log {
    private static boolean debugEnabled = true;

    public static void debug(String msg) {
        if (debugEnabled) {
            debugLine("DEBUG: " + msg);
        }
    }

    public static void debugPrint(String msg) {
        if (debugEnabled) {
            System.out.print(msg);
        }
    }

    public static void debugLine(String msg) {
        if (debugEnabled) {
            System.out.println(msg);
        }
    }
}
