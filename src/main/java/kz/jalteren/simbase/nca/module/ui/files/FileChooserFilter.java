/*
 * Accepts every directory and any file whose extension, compared case-insensitively, was added.
 */
package kz.jalteren.simbase.nca.module.ui.files;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * Lets folders and the files with an added extension through.
 */
public class FileChooserFilter extends FileFilter {
    private final Set<String> extensions = new HashSet<>();
    private String description;

    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        // A name without a dot is compared whole, since lastIndexOf gives -1: a file named "p12"
        // passes once "p12" is added.
        return file.isDirectory() || extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    }

    @Override
    public String getDescription() {
        return description;
    }
}
