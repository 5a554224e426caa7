/*
 * Shows the active alarms of the main frame's current connection in a two-column table in which
 * nothing can be selected, and provides an action that asks that connection to reset its alarms.
 * The table model keeps no copy and reads rows straight from the connection's menu each time the
 * table asks. updateData must therefore be called when alarms change so the table repaints. With
 * no connection or no menu, the table is empty.
 */
package certa.vics.tool;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

public class VicsAlarmsPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final MainFrame main;
    private final AlarmsTableModel tableModel = new AlarmsTableModel();
    private final JTable table = new JTable(tableModel);
    
    /**
     * Does nothing when there is no connection.
     */
    public final AbstractAction resetAlarms = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (main.connection != null)
                main.connection.resetAlarms();
        }
    };
    
    public VicsAlarmsPanel(MainFrame main) {
        super(new MigLayout("insets 0", "", ""), true);
        this.main = main;
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(false);
        
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(400, 160));
        add(scrollPane, "grow, span");
    }

    
    /**
     * Tells the table that any row may have changed, so it queries the row count and every cell
     * again.
     */
    public void updateData() {
        tableModel.fireTableDataChanged();
    }

    private class AlarmsTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            // Zero rows whenever the connection or its menu is absent.
            return (main.connection != null && main.connection.menu != null) ? main.connection.menu.getActiveAlarmsCount() : 0;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }
        
        @Override
        public String getColumnName(int col) {
            // The header texts are fixed here rather than looked up through I18n.
            if (col == 0) return "Аварія";
            if (col == 1) return "Час виникнення";
            return "";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (main.connection != null && main.connection.menu != null) {
                // Column 0 gives the alarm name and any other column the alarm time, for the given
                // row of the menu's active alarms.
                return (columnIndex == 0) ? main.connection.menu.getActiveAlarmName(rowIndex) : main.connection.menu.getActiveAlarmTime(rowIndex);
            }
            return "";
        }
    }
}
