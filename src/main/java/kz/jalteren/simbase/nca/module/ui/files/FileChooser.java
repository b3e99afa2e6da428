/*
 * Sets up a Swing file chooser for picking one key store file: only files can be selected, and a
 * filter given the p12 extension is the only file type offered. The constructor configures the
 * filter first and then calls setLabels. setLabels writes Russian button, label and tooltip texts
 * into the global UIManager defaults, then calls updateUI so this chooser shows them. Because
 * UIManager defaults are shared, the same texts also apply to file choosers created later in the
 * same look and feel.
 */
package kz.jalteren.simbase.nca.module.ui.files;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public final class FileChooser extends JFileChooser {
    private FileChooserFilter keyFilter = new FileChooserFilter();
    
    public FileChooser() {
        keyFilter.addExtension("p12");
        keyFilter.setDescription("Выберите файл хранилища ключей");
        
        setFileSelectionMode(JFileChooser.FILES_ONLY);
        setFileFilter(keyFilter);
        // With the accept-all filter turned off, keyFilter is the only entry in the file type
        // list.
        setAcceptAllFileFilterUsed(false);
        setMultiSelectionEnabled(false);
        setLabels();
    }

    private void setLabels()
    {
        this.setDialogTitle(" Выберите файл");
        
        // This replaces the description set in the constructor, so the filter shows this later
        // text.
        keyFilter.setDescription("Выберитее файл ключа");
        
        UIManager.put("FileChooser.openButtonText","Открыть");
        UIManager.put("FileChooser.saveButtonText","Выбрать");
        UIManager.put("FileChooser.cancelButtonText","Отмена");
        UIManager.put("FileChooser.openButtonToolTipText","Нажмите для того что бы открыть");
        UIManager.put("FileChooser.saveButtonToolTipText","Нажмите для того что бы выбрать");
        UIManager.put("FileChooser.cancelButtonToolTipText","Нажмите для отмены");
        UIManager.put("FileChooser.lookInLabelText","Открыть в");
        UIManager.put("FileChooser.saveInLabelText","Сохранить в");
        UIManager.put("FileChooser.fileNameLabelText","Имя файла");
        UIManager.put("FileChooser.filesOfTypeLabelText","Тип файла:");
        UIManager.put("FileChooser.upFolderToolTipText","Назад");
        UIManager.put("FileChooser.homeFolderToolTipText","Домой");
        UIManager.put("FileChooser.newFolderToolTipText","Создать новую папу");
        UIManager.put("FileChooser.listViewButtonToolTipText","Показать списком");
        UIManager.put("FileChooser.detailsViewButtonToolTipText","Показать детально");
        UIManager.put("FileChooser.directoryOpenButtonText","открыть");
        UIManager.put("FileChooser.directoryOpenButtonToolTipText","Открыть папку");

        // The chooser's UI delegate was built by the superclass constructor before these keys were
        // set, so it must be rebuilt to pick up the new texts.
        updateUI();
    }
}
