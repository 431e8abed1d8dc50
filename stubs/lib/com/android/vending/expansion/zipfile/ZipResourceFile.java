// Stand-in for the APK expansion zip library (not served): the expansion files opened as one
// resource, read with java.util.zip; a patch file is added over the main one. See README.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    /**
     * Nothing here reads entries, unlike the library's getInputStream.
     */
    private final List<ZipFile> m_zipFiles = new ArrayList<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    public void addPatchFile(String zipFileName) throws IOException {
        m_zipFiles.add(new ZipFile(zipFileName));
    }
}
