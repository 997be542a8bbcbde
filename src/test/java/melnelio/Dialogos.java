/*
 * Acts as a user on the next dialog. A daemon thread polls the open windows every 50 ms for up to
 * ten seconds. On the first JDialog it finds showing, it runs the answer on the Swing event
 * thread: it types into password fields, collects label text and clicks OK. The returned future
 * holds the collected text, or an AssertionError if no dialog appears in time.
 */
package melnelio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Answers the next dialog as a user does: types the text given, if any, into its password field
 * and presses OK. The future holds the text the dialog showed.
 */
final class Dialogos {

    static CompletableFuture<String> responder(String digitado) {
        CompletableFuture<String> texto = new CompletableFuture<>();
        // The polling runs on its own thread so the caller can go on and run the command that
        // opens the dialog.
        Thread espera = new Thread(() -> {
            long fim = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < fim) {
                for (Window janela : Window.getWindows()) {
                    // Only the first showing dialog is answered, and then the thread ends.
                    if (janela instanceof JDialog && janela.isShowing()) {
                        try {
                            // Swing components must be changed on the event thread. invokeAndWait
                            // also makes sure the future is completed before the thread returns.
                            SwingUtilities.invokeAndWait(() -> texto.complete(responder(janela, digitado)));
                        } catch (Exception e) {
                            texto.completeExceptionally(e);
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // If the thread is interrupted, it stops and leaves the future incomplete.
                    return;
                }
            }
            texto.completeExceptionally(new AssertionError("nenhum diálogo apareceu"));
        });
        // As a daemon, a waiting thread does not keep the JVM alive after the tests end.
        espera.setDaemon(true);
        espera.start();
        return texto;
    }

    /**
     * Walks the component tree depth first and returns the label text of this subtree in visiting
     * order.
     */
    private static String responder(Container janela, String digitado) {
        StringBuilder texto = new StringBuilder();
        JButton ok = null;
        for (Component c : janela.getComponents()) {
            if (c instanceof JPasswordField && digitado != null) {
                for (char letra : digitado.toCharArray()) {
                    // Each character is sent as a KEY_TYPED event, as real typing would, so the
                    // field receives it letter by letter.
                    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, letra));
                }
            } else if (c instanceof JLabel && ((JLabel) c).getText() != null) {
                texto.append(((JLabel) c).getText());
            } else if (c instanceof JButton && ((JButton) c).getText().equals("OK")) {
                ok = (JButton) c;
            }
            // Every Swing component is a Container, so the walk reaches panels nested inside the
            // dialog.
            if (c instanceof Container) {
                texto.append(responder((Container) c, digitado));
            }
        }
        // The click happens after the whole subtree has been visited, so the typing is finished
        // before OK is pressed.
        if (ok != null) {
            ok.doClick();
        }
        return texto.toString();
    }
}
