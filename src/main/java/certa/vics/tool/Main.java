/*
 * Program entry point. main stores the command-line arguments and schedules run on the Swing event
 * thread. There the strings are loaded, the main frame is built and shown, and a configuration
 * file named by the first argument, if present, is loaded. Any failure during this startup is
 * treated as fatal and halts the program.
 */
package certa.vics.tool;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main implements Runnable {
    /**
     * A relative name, so the file is resolved against the working directory and created there on
     * class load if absent.
     */
    public static final PropertiesFile props = new PropertiesFile("vicstool.properties");
    private static MainFrame mainFrame;
    static String[] params;

    public static MainFrame frameInstance() { return mainFrame; }

    @Override
    public void run() {
        try {
            I18n.init();
            UIManager.put("swing.boldMetal", Boolean.FALSE);
            mainFrame = new MainFrame();
            mainFrame.setVisible(true);
            if (params.length > 0)
                mainFrame.loadConfig(new File(params[0]));
        } catch (Throwable t) {
            Utils.ProcessException(t, true);
        }
    }
    
    public static void main(String[] args) {
        params = args;
        SwingUtilities.invokeLater(new Main());
    }
    
}
