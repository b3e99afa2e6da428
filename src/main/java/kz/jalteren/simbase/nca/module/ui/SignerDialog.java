/*
 * Builds a modal form in three parts: the read-only container path with a password row and a
 * message line, a list of keys, and a row with "Выбрать другой ключ" and "Подписать". Pressing
 * Enter in the password field, or "Открыть", runs loadKeys. loadKeys opens the store through
 * KeyStoreUtil with the Kalkan provider and refills the list model and the aliases list side by
 * side. "Подписать" maps the selected row back to its alias and writes the alias and the password
 * into the StorageInfo it was given. The two flags are set only by the button handlers just before
 * closeDialog, and because the dialog is modal, showing it blocks until then.
 */
package kz.jalteren.simbase.nca.module.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.jalteren.simbase.nca.module.models.KeyData;
import kz.jalteren.simbase.nca.module.models.StorageInfo;
import kz.jalteren.simbase.nca.module.utils.BundleProvider;
import kz.jalteren.simbase.nca.module.utils.Constants;

/**
 * Modal dialog that opens the chosen container with its password and lists its keys of the asked
 * type. After it closes, getDoSign() is true when a key was chosen to sign with: the StorageInfo
 * then holds its alias and the password. getChooseOtherKeys() is true when the user asked for
 * another container; closing the window leaves both false.
 */
public class SignerDialog extends JDialog {

    /**
     * Passed in by the caller and changed in place. Its storage and container are read to open the
     * store, and "Подписать" sets the alias and password on it.
     */
    private final StorageInfo storageInfo;
    private final KNCACertificateType keyType;
    /**
     * Formats the validity dates in each list row as day.month.year. Only the cell renderer uses
     * it.
     */
    private final DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    private JPasswordField passwordField;
    private JLabel messageLabel;
    private JList<KeyStoreEntry> list;
    /**
     * Kept index-aligned with the list model: row i of the list was built from aliases.get(i), and
     * "Подписать" relies on that. loadKeys clears and fills both together.
     */
    private final List<String> aliases = new ArrayList<>();
    /**
     * Holds the password read at the last "Открыть", not the field's current text. A failed or
     * empty load clears the list, so any selected row always comes from a load that succeeded with
     * this very array.
     */
    private char[] password;
    private boolean doSign;
    private boolean chooseOtherKeys;

    /**
     * keyType null lists every key of the container.
     */
    public SignerDialog(StorageInfo storageInfo, KNCACertificateType keyType, Map<String, String> titles) {
        this.storageInfo = storageInfo;
        this.keyType = keyType;
        // The content must be added first, because setDialogProperties calls pack and positions
        // the dialog from its preferred size.
        getContentPane().add(fillContentPane());
        setDialogProperties(titles.get("title"));
    }

    public boolean getDoSign() {
        return doSign;
    }

    public boolean getChooseOtherKeys() {
        return chooseOtherKeys;
    }

    /**
     * Returns null when no row is selected, for example when the store was never opened or held no
     * matching key.
     */
    public KeyStoreEntry getSelectedItem() {
        return list.getSelectedValue();
    }

    private JPanel fillContentPane() {
        JPanel contentPane = new JPanel(new BorderLayout(0, 10));
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // One column whose rows are added top to bottom: caption, container path, caption,
        // password row, message line.
        JPanel storagePanel = new JPanel(new GridLayout(0, 1, 0, 5));
        storagePanel.add(label("Хранилище ключей:", Font.BOLD, Color.BLACK));
        JTextField containerField = new JTextField(storageInfo.getContainer());
        containerField.setEditable(false);
        containerField.setFont(new Font("Tahoma", Font.PLAIN, 12));
        storagePanel.add(containerField);
        storagePanel.add(label("Пароль:", Font.BOLD, Color.BLACK));
        JPanel passwordPanel = new JPanel(new BorderLayout(10, 0));
        passwordField = new JPasswordField();
        JButton openBtn = button("Открыть");
        // The field and the button share one listener, so Enter in the password field opens the
        // store just as "Открыть" does.
        ActionListener openAction = (ActionEvent event) -> loadKeys();
        passwordField.addActionListener(openAction);
        openBtn.addActionListener(openAction);
        passwordPanel.add(passwordField, BorderLayout.CENTER);
        passwordPanel.add(openBtn, BorderLayout.EAST);
        storagePanel.add(passwordPanel);
        // A single space is the "no message" state; loadKeys puts it back after a successful load.
        messageLabel = label(" ", Font.PLAIN, Constants.RED_BUTTON_BACKGROUND_COLOR);
        storagePanel.add(messageLabel);
        contentPane.add(storagePanel, BorderLayout.NORTH);

        list = new JList<>(new DefaultListModel<>());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(3);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> jList, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                KeyStoreEntry entry = (KeyStoreEntry) value;
                X509Certificate certificate = entry.getX509Certificate();
                // The default renderer resets font and border from the list, so both are set after
                // the super call. The HTML text lets one row show four lines: owner CN, issuer CN,
                // serial number and validity period.
                super.getListCellRendererComponent(jList, "<html>ФИО владельца ключа: <b>" + entry.getSubjectCn()
                        + "</b><br>Удостоверяющий центр: " + entry.getIssuerCn()
                        + "<br>Серийный номер: " + entry.getSerialNumber()
                        + "<br>Срок действия: " + df.format(certificate.getNotBefore()) + " - "
                        + df.format(certificate.getNotAfter()) + "</html>", index, isSelected, cellHasFocus);
                setFont(new Font("Tahoma", Font.PLAIN, 12));
                setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
                // The renderer returns itself, so this one component paints every row.
                return this;
            }
        });
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(560, 240));
        contentPane.add(listScroller, BorderLayout.CENTER);

        JButton otherBtn = button("Выбрать другой ключ");
        // Leaves doSign false and the StorageInfo untouched; only the flag tells the caller what
        // happened.
        otherBtn.addActionListener((ActionEvent event) -> {
            chooseOtherKeys = true;
            closeDialog();
        });
        JButton signBtn = button("Подписать");
        signBtn.addActionListener((ActionEvent event) -> {
            // Without a selection the dialog stays open and only shows a prompt.
            if (list.getSelectedIndex() == -1) {
                messageLabel.setText("Выберите ключ");
                return;
            }
            // Works only because aliases and the list model share indexes.
            storageInfo.setAlias(aliases.get(list.getSelectedIndex()));
            storageInfo.setPassword(password);
            doSign = true;
            closeDialog();
        });
        JPanel bottomPanel = new JPanel(new BorderLayout());
        // BEFORE_LINE_BEGINS and AFTER_LINE_ENDS put the buttons at the left and right edges in a
        // left-to-right layout.
        bottomPanel.add(otherBtn, BorderLayout.BEFORE_LINE_BEGINS);
        bottomPanel.add(signBtn, BorderLayout.AFTER_LINE_ENDS);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);
        return contentPane;
    }

    /**
     * Opens the container with the typed password and lists its keys of the asked type. A wrong
     * password, or no such key, is said in the dialog.
     */
    private void loadKeys() {
        // Both lists are cleared before opening. A wrong password or a failing store therefore
        // leaves nothing selectable, and "Подписать" refuses.
        DefaultListModel<KeyStoreEntry> model = (DefaultListModel<KeyStoreEntry>) list.getModel();
        model.clear();
        aliases.clear();
        // getPassword returns a new array on each call, so password holds its own copy.
        password = passwordField.getPassword();
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storageInfo.getStorage(), storageInfo.getContainer(),
                    password, BundleProvider.KALKANCRYPT.getProvider());
            // Keeps an alias only if it is a key entry with a certificate and, when keyType is
            // set, the certificate's type set contains keyType. Certificate-only entries are
            // skipped.
            for (String alias : Collections.list(keyStore.aliases())) {
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                if (keyStore.isKeyEntry(alias) && certificate != null && (keyType == null
                        || X509Util.getKNCACertificateType(certificate).contains(keyType))) {
                    aliases.add(alias);
                    // The serial number is shown in lowercase hexadecimal without leading zeros,
                    // so serial 255 becomes "ff".
                    model.addElement(new KeyStoreEntry(
                            KeyData.extractCN(certificate.getSubjectX500Principal().getName()),
                            KeyData.extractCN(certificate.getIssuerX500Principal().getName()),
                            certificate.getSerialNumber().toString(16), certificate));
                }
            }
        } catch (Exception e) {
            messageLabel.setText("Неверный пароль");
            return;
        }
        if (model.isEmpty()) {
            messageLabel.setText("В хранилище нет ключей нужного типа");
        } else {
            messageLabel.setText(" ");
            // The first row is preselected, so "Подписать" works right after a successful open.
            list.setSelectedIndex(0);
        }
    }

    private JLabel label(String text, int style, Color foregroundColor) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Tahoma", style, 12));
        label.setForeground(foregroundColor);
        return label;
    }

    private JButton button(String text) {
        JButton button = new JButton(text);
        button.setContentAreaFilled(false);
        button.setOpaque(true);
        button.setForeground(Constants.BUTTON_FOREGROUND_COLOR);
        button.setFont(new Font("Tahoma", Font.PLAIN, 14));
        button.setBackground(Constants.BUTTON_BACKGROUND_COLOR);
        button.setBorderPainted(false);
        return button;
    }

    /**
     * Hides and disposes the dialog; being modal, its setVisible(true) returns only once it is
     * hidden here.
     */
    private void closeDialog() {
        setVisible(false);
        dispose();
    }

    private void setDialogProperties(String title) {
        setAlwaysOnTop(true);
        setModal(true);
        setTitle(title);
        // The listener below routes the window's close button through closeDialog instead of the
        // default action.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });
        setResizable(false);
        pack();
        Dimension d = getToolkit().getScreenSize();
        // The dialog is centred horizontally, but the vertical position subtracts an extra 232/2 =
        // 116 pixels. On a 1080-pixel-high screen a 400-pixel dialog gets y = 540 - 632/2 = 224
        // instead of 340.
        setLocation(d.width / 2 - getPreferredSize().width / 2,
                d.height / 2 - (getPreferredSize().height + 232) / 2);
    }
}
