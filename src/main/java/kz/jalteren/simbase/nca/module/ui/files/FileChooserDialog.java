/*
 * Shows a modal, always-on-top dialog that embeds FileChooser, optionally opened in a given
 * directory, and records the path the user approves. The dialog is modal, so the setVisible(true)
 * call at the end of the constructor blocks until the dialog is hidden. Callers therefore read
 * getSelectedFilePath after the constructor returns. The action listener stores a path only when
 * the approved file exists, then hides the dialog and disposes both it and the owner frame.
 * Closing the window disposes only the dialog and leaves the path null.
 */
package kz.jalteren.simbase.nca.module.ui.files;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class FileChooserDialog extends JDialog {
    private String selectedFilePath = null;
    private FileChooser fileChooser = null;
    
    public FileChooserDialog(JFrame owner, String currentDirectory) {
        // Passing true makes the dialog modal, which is what makes the final setVisible call
        // block.
        super(owner, "Выберите файл ключа *.p12", true);

        setAlwaysOnTop(true);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int height = screenSize.height;
        int width = screenSize.width;
        setSize(width/2, height/2);
        setResizable(true);
        setLocationByPlatform(true);
        setLocationRelativeTo(null);
        
        fileChooser = new FileChooser();
        
        // A null or empty directory leaves the chooser at its default starting directory.
        if (currentDirectory!=null && !currentDirectory.isEmpty()) {
            fileChooser.setCurrentDirectory(new File(currentDirectory));
        }
                
        fileChooser.setDialogType(FileChooser.OPEN_DIALOG);
        
        add(fileChooser);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                dispose();
            }
        });

        pack();
        fileChooser.revalidate();

        // The listener must be registered before setVisible(true) below, because that call does
        // not return until the dialog is hidden.
        fileChooser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = (JFileChooser) e.getSource();
                String command = e.getActionCommand();
                
                if (command.equals("ApproveSelection")) {
                    File selectedFile = chooser.getSelectedFile();
                   
                    // If the approved file does not exist, the path stays at its previous value,
                    // which is null on a fresh dialog.
                    if (selectedFile.exists()){
                        setSelectedFilePath(selectedFile.getPath());
                    }
                }
                else if (command.equals("CancelSelection")) {
                    setSelectedFilePath(null);
                }

                FileChooserDialog.this.setVisible(false);
                // The owner frame is disposed on both approve and cancel, so the caller's frame is
                // gone once the constructor returns.
                owner.dispose();
                dispose();
            }
        });

        setVisible(true);        
    }
    
    public void setSelectedFilePath(String selectedFilePath)  {
        this.selectedFilePath = selectedFilePath;
    }
    
    public String getSelectedFilePath() {
        return selectedFilePath;
    }
}
