/*
 * Key listener for edit fields. Enter calls the write action with a null event, and Up or Down
 * moves focus to the previous or next component when one was given.
 */
package certa.vics.tool;

import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

class EditFieldKeysHandler extends KeyAdapter {
    private final ActionListener write;
    private final JComponent prev, next;
    
    public EditFieldKeysHandler(ActionListener write, JComponent prev, JComponent next) {
        this.write = write;
        this.prev = prev;
        this.next = next;
    }
    
    @Override
    public void keyPressed(KeyEvent e) {
        // Because the event is null, the write listener must not read it.
        if (e.getKeyChar() == '\n') {
                write.actionPerformed(null);
        }
        if (e.getKeyCode() == KeyEvent.VK_UP && prev != null) prev.grabFocus();
        if (e.getKeyCode() == KeyEvent.VK_DOWN && next != null) next.grabFocus();

    }
}
