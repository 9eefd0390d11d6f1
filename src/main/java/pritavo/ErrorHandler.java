/*
 * Reports a failure in two ways: it logs the title and throwable through log4j, then shows a modal
 * error dialog with the start of the stack trace.
 */
package pritavo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ErrorHandler {
    private static Logger log = Logger.getLogger(ErrorHandler.class);

    private ErrorHandler() {
    }

    public static void showError(String title, Throwable t) {
        log.error(title, t);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(baos));

        // Show the dialog with the stack trace ...
        byte[] meaningfull = new byte[520];
        byte[] data = baos.toByteArray();
        int i = 0;
        // Copying stops at 512 bytes or at the end of the trace, whichever comes first, so the
        // 520-byte buffer still has room for the marker bytes written after index i.
        for (; i < 512 && i < data.length; i++) {
            meaningfull[i] = data[i];
        }
        meaningfull[i] = '\n';
        meaningfull[i + 1] = '.';
        meaningfull[i + 2] = '.';
        meaningfull[i + 3] = '.';
        meaningfull[i + 4] = '.';
        JOptionPane.showMessageDialog(null, new String(meaningfull, 0, i + 4), title, JOptionPane.ERROR_MESSAGE);
    }
}
