/*
 * Shows a read-only, scrollable HTML start page loaded from the current language's
 * start/contents.html resource and styled by a few CSS rules. If the resource is missing, the pane
 * stays empty.
 */
package certa.vics.tool;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class IntroPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private JEditorPane htmlPane = new JEditorPane("text/html", "");

    public IntroPanel() {
        super(new BorderLayout());
        htmlPane.setEditable(false);
        initCSS( (HTMLEditorKit)htmlPane.getEditorKit() );
        
        String html = Utils.loadStringFromFile(I18n.resRoot() + "start/contents.html");
        if (html != null) {
            // The resource's URL with "contents.html" removed is its folder. Prefixing image
            // sources with it lets the editor pane resolve relative image paths.
            String s = Utils.getResource(I18n.resRoot() + "start/contents.html").toString();
            // Only single-quoted src attributes written exactly as <img src=' are rewritten.
            String abs = html.replace("<img src='", "<img src='" + s.replace("contents.html", ""));
            htmlPane.setText(abs);
            htmlPane.setCaretPosition(0);
        }
        add(new JScrollPane(htmlPane), BorderLayout.CENTER);
    }

    private void initCSS(HTMLEditorKit kit) {
        StyleSheet styleSheet = kit.getStyleSheet();
        styleSheet.addRule("body { color:#000; font-family:times; margin: 10px; }");
        styleSheet.addRule("h1 { color: black; }");
        styleSheet.addRule("ul { list-style-type: none; }");
    }
}
