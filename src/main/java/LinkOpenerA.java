/**
 * On its own thread, hands a fixed web address to the platform request, ignoring any exception.
 */
final class LinkOpenerA extends Thread {
    LinkOpenerA(GameCanvas canvas) {
    }

    public final void run() {
        try {
            Main.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (Exception e) {
        }
    }
}
