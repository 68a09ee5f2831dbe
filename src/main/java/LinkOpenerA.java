import javax.microedition.midlet.MIDlet;

final class LinkOpenerA extends Thread {
    LinkOpenerA(GameCanvas canvas) {
    }

    public final void run() {
        // Opens the portal link through platformRequest on this thread; failures are ignored.
        try {
            ((MIDlet) Main.instance).platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (Exception e) {
        }
    }
}
