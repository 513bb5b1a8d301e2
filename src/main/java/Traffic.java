/**
 * Bytes moved by DCC transfers since the start.
 */
final class Traffic {
    /**
     * Counted in bytes and shown in the About form through AppController.formatSize.
     */
    static int sent;
    static int received;
}
