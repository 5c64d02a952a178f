/*
 * Supplies a local file's bytes and length as a ResourceLoader. The file is set by a constructor
 * or the setter, and a new stream is opened on each getContent call.
 */
package com.quarolin.lite.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileLoader extends ResourceLoader {

    private File imageFile;

    public FileLoader() {
    }

    public FileLoader(File file) {
        this.imageFile = file;
    }

    public FileLoader(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        this.imageFile = new File(path);
    }

    @Override
    public InputStream getContent() {
        try {
            return new FileInputStream(imageFile);
        } catch (FileNotFoundException e) {
            // A missing or unreadable file is only logged, and the method returns null instead of
            // throwing.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getSize() {
        // File.length() gives 0 for a file that does not exist.
        return imageFile.length();
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

}
