/*
 * A JLabel whose text is drawn in red, used to show error messages.
 */
package certa.vics.tool;

import java.awt.Color;

import javax.swing.JLabel;

class ErrorLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public ErrorLabel(String text) {
        super(text);
        this.setForeground(Color.RED);
    }
}
