/*
 * Shows the current submenu of the connection's menu as a monospaced list and handles navigation
 * and value entry. A private list model mirrors only the visible items of the current submenu:
 * resetMenu reloads it after navigation and updateValues re-checks visibility on each refresh.
 * Enter, Right or a double-click enters a submenu or opens an input dialog for a writable variable
 * and queues the parsed value on it; Escape or Left goes up one level. updateData reloads the list
 * when the connection's menu object changes and keeps a visible row selected.
 */
package certa.vics.tool;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import certa.vics.tool.VicsMenu.MenuItem;
import certa.vics.tool.VicsMenu.Submenu;
import certa.vics.tool.VicsMenu.Variable;
import net.miginfocom.swing.MigLayout;

public class VicsMenuPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	private final JPanel thisPanel;
	private final MainFrame main;
	private final MenuListModel listModel = new MenuListModel();
	private final JList<MenuItem> list = new JList<MenuItem>(listModel);
	private VicsMenu menu = null;
	
	public VicsMenuPanel(MainFrame parent) {
		super(new MigLayout("insets 0", "", ""), true);
		main = parent;
		thisPanel = this;
		
		list.setFont(new Font("monospaced", Font.PLAIN, 12));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setLayoutOrientation(JList.VERTICAL);
		list.setVisibleRowCount(-1);
		JScrollPane listScroller = new JScrollPane(list);
		listScroller.setPreferredSize(new Dimension(250, 160));
		
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "key_enter");
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "key_enter");
		list.getActionMap().put("key_enter", keyEnter);
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "key_escape");
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "key_escape");
		list.getActionMap().put("key_escape", keyEscape);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					if (list.getSelectedIndex() >= 0) {
						// A double-click reuses the Enter action on the row the click selected.
						keyEnter.actionPerformed(null);
					}
				}
			}
		});
		
		add(listScroller, "grow, span");
	}
	
	/**
	 * Entering a submenu makes it the menu's current submenu, reloads the list and selects its
	 * first item. For a writable variable, text variables get a drop-down of their labels and
	 * numeric ones a text field prefilled with the shown value; cancel queues nothing, and an
	 * unparsable or non-finite number shows an error instead.
	 */
	public final AbstractAction keyEnter = new AbstractAction() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (main.connection != null && main.connection.menu != null) {
				MenuItem item = list.getSelectedValue();
				if (item instanceof Submenu && main.connection != null && main.connection.menu != null) {
					main.connection.menu.setCurrentMenu((Submenu)item);
					listModel.resetMenu();
					if (listModel.currentMenu != null) {
						if (listModel.currentMenu.items.length > 0) {
							list.setSelectedValue(listModel.currentMenu.items[0], true);
						}
					}
				} else if (item instanceof Variable) {
					Variable var = (Variable)item;
					if (var.isWritable) {
						Object[] strings = null;
						if (var.isText && var.strings.length > 0) {
							strings = new Object[var.strings.length];
							for (int i = 0; i < var.strings.length; i++) {
								strings[i] = var.strings[i];
							}
						}
						String s = (String)JOptionPane.showInputDialog(
								thisPanel, var.name, I18n.str(126),
								JOptionPane.PLAIN_MESSAGE, null,
								strings, var.getValueText());
						if (s == null) {
							return;
						}
						
						Double value = Double.NaN;
						if (var.isText && var.strings.length > 0) {
							for (int i = 0; i < var.strings.length; i++) {
								// showInputDialog returns the chosen option object itself, so
								// identity comparison finds its index, e.g. picking the second
								// label queues 1.0.
								if (strings[i] == s) {
									value = (double) i;
									break;
								}
							}
						} else {
							value = Utils.StringToDouble(s);
						}
						if (Double.isFinite(value)) {
							var.pushWriteValue(value);
						} else {
							JOptionPane.showMessageDialog(thisPanel, I18n.str(127) + ": " + s, I18n.str(0), JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		}
	};
	
	/**
	 * The selected item's parent is the submenu being shown, so its parent is the level above; at
	 * the top the root has no parent and the key does nothing. After going up, the submenu just
	 * left is selected.
	 */
	public final AbstractAction keyEscape = new AbstractAction() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			MenuItem item = list.getSelectedValue();
			if (item != null && item.parent != null && item.parent.parent != null) {
				main.connection.menu.setCurrentMenu(item.parent.parent);
				listModel.resetMenu();
				list.setSelectedValue(item.parent, true);
				updateData();
			}
		}
	};
	
	/**
	 * Acts only while visible. A selected item that became hidden is deselected before the
	 * rebuild, and when nothing is selected afterwards the first row is chosen.
	 */
	public void updateData() {
		if (isVisible() && main.connection != null) {
			if (main.connection.menu != menu) {
				menu = main.connection.menu;
				listModel.resetMenu();
			}
			MenuItem prev = list.getSelectedValue();
			if (prev != null && !prev.isVisible()) {
				list.setSelectedValue(null, true);
			}
			listModel.updateValues();
			MenuItem curr = list.getSelectedValue();
			if (curr == null && listModel.getSize() > 0) {
				list.setSelectedValue(listModel.getElementAt(0), true);
			}
		}
	}
	
	private class MenuListModel extends AbstractListModel<MenuItem> {
		private static final long serialVersionUID = 1L;
		
		private Submenu currentMenu = null;
		private int visibleItemsCount = 0;
		/**
		 * 255 slots fit the largest count a submenu's one-byte item count allows.
		 */
		private final MenuItem[] visibleItems = new MenuItem[255];
		/**
		 * Returned for indexes past the visible count instead of null.
		 */
		private MenuItem empty = new MenuItem(null, 0, null, null);
		
		@Override
		public int getSize() {
			return visibleItemsCount;
		}
		
		@Override
		public MenuItem getElementAt(int index) {
			if (index < visibleItemsCount) {
				return visibleItems[index];
			}
			return empty;
		}
		
		private void rebuildVisibleList() {
			visibleItemsCount = 0;
			if (currentMenu != null && currentMenu.items.length > 0) {
				for (MenuItem item : currentMenu.items) {
					if (item.isVisible()) {
						visibleItems[visibleItemsCount++] = item;
					}
				}
			}
		}
		
		/**
		 * Announcing removal of the old rows before adding the new ones keeps the list's row count
		 * in step with the model.
		 */
		private void updateCurrentMenu(Submenu menu) {
			if (visibleItemsCount > 0) {
				fireIntervalRemoved(this, 0, visibleItemsCount - 1);
			}
			currentMenu = menu;
			rebuildVisibleList();
			if (visibleItemsCount > 0) {
				fireIntervalAdded(this, 0, visibleItemsCount - 1);
			}
		}
		
		/**
		 * Clearing to null first fires a full removal even when the new submenu is the same
		 * object.
		 */
		private void resetMenu() {
			updateCurrentMenu(null);
			if (main.connection != null && main.connection.menu != null) {
				updateCurrentMenu(main.connection.menu.getCurrentMenu());
			}
		}
		
		/**
		 * Visibility is rebuilt on every refresh because it depends on live bool values.
		 */
		private void updateValues() {
			rebuildVisibleList();
			if (visibleItemsCount > 0) {
				fireContentsChanged(this, 0, visibleItemsCount - 1);
			}
		}
	}
	
}
