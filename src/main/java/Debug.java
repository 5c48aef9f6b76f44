/**
 * Debug output.
 */
public class Debug {
    /**
     * Prints the message as one line to standard output; GameCanvas.loadImage reports image paths
     * it cannot read here.
     */
    public static void log(String message) {
        System.out.println(message);
    }
}
