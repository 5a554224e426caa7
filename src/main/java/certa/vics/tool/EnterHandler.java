/*
 * Key listener that, when Enter is typed, calls the write action with an event whose source is the
 * given text field, or with null when no field was given.
 */
package certa.vics.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

class EnterHandler extends KeyAdapter {
    private final ActionListener write;
    private final JTextField tf;
    
    public EnterHandler(ActionListener write, JTextField tf) {
        this.write = write;
        this.tf = tf;
    }
    
    @Override
    public void keyTyped(KeyEvent e) {
        if (e.getKeyChar() == '\n') {
            write.actionPerformed(tf != null ? new ActionEvent(tf, 0, "") : null);
        }
    }
}
