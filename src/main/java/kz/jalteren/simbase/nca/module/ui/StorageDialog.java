/*
 * Shows a modal, always-on-top list of previously saved keys and records the user's choice for the
 * caller to read once setVisible returns. Continue or a double-click stores the selected entry's
 * path in container. The new-key button leaves container null and sets openfileChooser, while
 * closing the window sets neither. The delete button removes the selected entry from the list
 * model and from the list passed in, at the same index. Each row is drawn by a renderer that
 * builds a fixed-size, absolute-layout panel from the KeyData fields.
 */
package kz.jalteren.simbase.nca.module.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import kz.jalteren.simbase.nca.module.models.KeyData;
import kz.jalteren.simbase.nca.module.utils.Constants;

public class StorageDialog extends JDialog {

    /**
     * Dialog parameters
     */
    private final int frameWidth = 700;
    /**
     * Together with frameWidth, used only as the content pane's maximum size; the dialog's real
     * size comes from pack over the components' preferred sizes.
     */
    private final int frameHeight = 420;

    private JList<KeyData> list;
    /**
     * The same list object the caller passed in, so deletions made here are visible to the caller.
     */
    private List<KeyData> keyInfoList;
    /**
     * Path of the chosen key; null when the user asked for a new key or closed the window.
     */
    private String container;
    /**
     * True only after the new-key button was pressed.
     */
    private boolean openfileChooser;

    public String getContainer() {
        return container;
    }

    public boolean isOpenfileChooser() {
        return openfileChooser;
    }

    /**
     * Builds and packs the dialog but does not show it; the caller's setVisible(true) blocks until
     * one of the close paths runs, because the dialog is modal.
     */
    public StorageDialog(List<KeyData> keyInfoList) {
        this.keyInfoList = keyInfoList;
        getContentPane().setMaximumSize(new Dimension(frameWidth, frameHeight));
        getContentPane().add(fillContentPane());
        setDialogProperties();
    }

    private JPanel fillContentPane() {
        JLabel headerLabel = new JLabel("Сохраненные ключи");
        headerLabel.setForeground(Color.BLACK);
        headerLabel.setPreferredSize(new Dimension(600, 25));
        headerLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setMaximumSize(new Dimension(650, 400));
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        DefaultListModel<KeyData> listModel = new DefaultListModel<>();
        // Copied in iteration order, so model index i and keyInfoList index i name the same entry,
        // which the delete button relies on.
        Iterator<KeyData> iterator = keyInfoList.iterator();
        while (iterator.hasNext()) {
            KeyData keyInfo = iterator.next();
            listModel.addElement(keyInfo);
        }

        list = new JList<>(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setLayoutOrientation(JList.VERTICAL);
        // Reserves three rows of height for three or more keys, otherwise two, so a single key
        // still leaves room for a second row.
        if (keyInfoList.size() >= 3) {
            list.setVisibleRowCount(3);
        } else {
            list.setVisibleRowCount(2);
        }
        // A new 630x125 panel is built on every render call; it is only painted, so its text
        // fields never take input.
        list.setCellRenderer((jList, item, index, isSelected, cellHasFocus) -> {
            JPanel keyInfoP = new JPanel();
            keyInfoP.setPreferredSize(new Dimension(630, 125));
            // Selected rows drop the border and turn light blue. The background must be set before
            // the value fields are added, because each field copies the panel's background when it
            // is created.
            if (isSelected) {
                keyInfoP.setBackground(new Color(158, 196, 255));
            } else {
                keyInfoP.setBorder(BorderFactory.createLineBorder(new Color(120, 120, 120), 1));
                keyInfoP.setBackground(Color.WHITE);
            }
            keyInfoP.setToolTipText(item.path);
            keyInfoP.setBounds(0, 0, 630, 125);
            // With a null layout, each child's setBounds is its only placement: captions start at
            // x=15, values at x=185, and each row sits 20 pixels below the last.
            keyInfoP.setLayout(null);
            addLabel("ФИО владельца ключа:", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 5, 174, 14), keyInfoP);
            addDynamicTextLabel(new Rectangle(185, 5, 440, 14), keyInfoP, item.subjectdn);
            addTempLabelWithoutDictionary("Путь:", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 25, 174, 14), keyInfoP);
            addDynamicTextLabel(new Rectangle(185, 25, 440, 14), keyInfoP, item.path);
            addLabel("Срок действия:", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 45, 174, 14), keyInfoP);
            addDynamicTextLabel(new Rectangle(185, 45, 440, 14), keyInfoP, item.datefrom + " - " + item.dateto);
            addLabel("Серийный номер:", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 65, 174, 14), keyInfoP);
            addDynamicTextLabel(new Rectangle(185, 65, 440, 14), keyInfoP, item.serial);
            addLabel("Удостоверяющий центр:", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 85, 174, 14), keyInfoP);
            addDynamicTextLabel(new Rectangle(185, 85, 440, 14), keyInfoP, item.issuerdn);
            addTempLabelWithoutDictionary("Предназначение:", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 105, 174, 14), keyInfoP);
            addDynamicTextLabel(new Rectangle(185, 105, 440, 14), keyInfoP, item.usage);
            return keyInfoP;
        });
        // Preselects the first entry so Continue works without a click; with an empty list, JList
        // ignores the out-of-range index and nothing is selected.
        list.setSelectedIndex(0);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Reads the current selection rather than the clicked point; the null check covers
                // a double-click when nothing is selected.
                if (event.getClickCount() == 2) {
                    KeyData keyInfo = list.getSelectedValue();
                    if (keyInfo != null) {
                        container = keyInfo.path;
                        closeDialog(null);
                    }
                }
            }
        });
        JScrollPane listScroller = new JScrollPane(list);
        contentPane.add(listScroller, BorderLayout.CENTER);
        contentPane.add(headerLabel, BorderLayout.NORTH);

        JButton chooseBtn = new JButton("Выбрать новый ключ");
        chooseBtn.setContentAreaFilled(false);
        chooseBtn.setOpaque(true);
        chooseBtn.setForeground(Constants.BUTTON_FOREGROUND_COLOR);
        chooseBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
        chooseBtn.setBackground(Constants.BUTTON_BACKGROUND_COLOR);
        chooseBtn.setBorderPainted(false);
        chooseBtn.addActionListener((ActionEvent event) -> {
            // Leaves container null so the caller sees only openfileChooser as the outcome.
            container = null;
            openfileChooser = true;
            closeDialog(null);
        });

        JButton deleteBtn = new JButton("Убрать из списка");
        deleteBtn.setContentAreaFilled(false);
        deleteBtn.setOpaque(true);
        deleteBtn.setForeground(Constants.BUTTON_FOREGROUND_COLOR);
        deleteBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
        deleteBtn.setBackground(Constants.BUTTON_BACKGROUND_COLOR);
        deleteBtn.setBorderPainted(false);
        deleteBtn.addActionListener((ActionEvent event) -> {
            // Removes from the model and the backing list at one index to keep the two aligned;
            // nothing is removed when no row is selected.
            DefaultListModel model = (DefaultListModel) list.getModel();
            int selectedIndex = list.getSelectedIndex();
            if (selectedIndex != -1) {
                model.remove(selectedIndex);
                keyInfoList.remove(selectedIndex);
            }
        });
        JButton selectBtn = new JButton("Продолжить");
        selectBtn.setContentAreaFilled(false);
        selectBtn.setOpaque(true);
        selectBtn.setForeground(Constants.BUTTON_FOREGROUND_COLOR);
        selectBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
        selectBtn.setBackground(Constants.BUTTON_BACKGROUND_COLOR);
        selectBtn.setBorderPainted(false);
        selectBtn.addActionListener((ActionEvent event) -> {
            // With no selection, Continue does nothing and the dialog stays open.
            if (list.getSelectedIndex() != -1) {
                KeyData selectedKey = list.getSelectedValue();
                container = selectedKey.path;
                closeDialog(null);
            }
        });

        JPanel actionPanel = new JPanel();
        actionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actionPanel.add(chooseBtn);
        actionPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        actionPanel.add(deleteBtn);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        bottomPanel.add(actionPanel, BorderLayout.BEFORE_LINE_BEGINS);
        bottomPanel.add(selectBtn, BorderLayout.AFTER_LINE_ENDS);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);
        return contentPane;
    }

    /**
     * evt is unused. Hiding the modal dialog releases the caller blocked in setVisible(true), and
     * dispose then releases the window's native resources.
     */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    private void addLabel(String text, Color foregroundColor, Rectangle rectangle, JPanel parent) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Tahoma", Font.PLAIN, 12));
        label.setForeground(foregroundColor);
        label.setBounds(rectangle);
        parent.add(label);
    }

    private void addTempLabelWithoutDictionary(String text, Color foregroundColor, Rectangle rectangle, JPanel parent) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Tahoma", Font.PLAIN, 12));
        label.setForeground(foregroundColor);
        label.setBounds(rectangle);
        parent.add(label);
    }

    /**
     * Shows a value as a borderless, read-only JTextField tinted with the parent's current
     * background, so it must be called after the parent's colour is set.
     */
    private JTextField addDynamicTextLabel(Rectangle rectangle, JPanel parent, String text) {
        JTextField textField = new JTextField();
        textField.setEditable(false);
        textField.setBorder(null);
        textField.setFont(new Font("Tahoma", Font.PLAIN, 12));
        textField.setBackground(parent.getBackground());
        textField.setBounds(rectangle);
        textField.setText(text);
        parent.add(textField);
        return textField;
    }

    private void setDialogProperties() {
        setAlwaysOnTop(true);
        setModal(true);
        setTitle("Список ключей");
        // Close requests are routed through the listener to closeDialog, so closing the window
        // leaves container null and openfileChooser false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });
        setFrameToScreenCenter();
        setResizable(false);
        pack();
    }

    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        // Centres horizontally and places the dialog 116 pixels above true vertical centre. For a
        // 1920x1080 screen and a 700x420 preferred size, x = 960 - 350 = 610 and y = 540 - 652/2 =
        // 214.
        setLocation(d.width / 2 - getPreferredSize().width / 2,
                d.height / 2 - (getPreferredSize().height + 232) / 2);
    }
}
