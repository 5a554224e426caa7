package certa.vics.tool;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * String combo box whose model is filled from the given array.
 */
class RegComboBox extends JComboBox<String> {
    private static final long serialVersionUID = 1L;

    public RegComboBox(String[] list) {
        super(new DefaultComboBoxModel<String>(list));
    }

}
