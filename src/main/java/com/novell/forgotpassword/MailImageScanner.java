package com.novell.forgotpassword;

import java.io.File;
import java.util.Vector;

/**
 * Singleton that reads the given directory and makes an array of File objects from
 * what's there.
 */
public class MailImageScanner {
    /**
     * The first path given to getInstance is kept; later calls return the same scan whatever path
     * they pass.
     */
    private static MailImageScanner singleton = null;
    private File[] m_arFiles = null;

    private MailImageScanner(String sPath) {
        File f = new File(sPath);
        if (!f.exists() || !f.isDirectory())
            return;

        File[] arFiles = f.listFiles();
        if (arFiles == null)
            return;
        Vector vFiles = new Vector(3);
        for (int i=0; i < arFiles.length; i++)
        {
            // The skip test is a substring match, so names containing ".xsl" or ".css" anywhere,
            // including ".xslt", are left out.
            String sFileName = arFiles[i].getName();
            // We don't want to send the .xsl or .css files!
            if ((sFileName.indexOf(".xsl") != -1) || (sFileName.indexOf(".css") != -1))
                continue;

            vFiles.addElement(arFiles[i]);
        }

        if (vFiles.size() > 0) {
            m_arFiles = new File[vFiles.size()];
            vFiles.copyInto(m_arFiles);
        }
    }

    public static MailImageScanner getInstance(String sPath) {
        if (singleton == null) {
            singleton = new MailImageScanner(sPath);
        }

        return singleton;
    }

    /**
     * Null, not an empty array, when the path is missing, is not a directory, cannot be listed,
     * or holds only skipped files.
     */
    public File[] getImageFiles() {
        return m_arFiles;
    }
}
