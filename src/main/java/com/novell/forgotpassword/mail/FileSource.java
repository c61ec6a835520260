package com.novell.forgotpassword.mail;

import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PortalDirectoryException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides access to source data in files and directory attributes.
 */
public class FileSource 
{
    private File pathBase;
    private String dnBase;


    public FileSource(String dnBase, File pathBase)
    {
        this.pathBase = pathBase;
        this.dnBase = dnBase;
    }


    public InputStream getFile(String filename) 
    throws IOException
    {
        return getFile(filename, null);
    }


    /**
     * Tries queryFile first, then the file under pathBase, and throws FileNotFoundException when
     * neither yields a stream. A non-null baseURI gets the URI of the opened source in its first
     * element.
     */
    public InputStream getFile(String path, String[] baseURI) 
    throws IOException
    {
        InputStream is = queryFile(path, baseURI);
        if (is == null)
            is = openFile(path, baseURI);
        if (is == null)
            throw new FileNotFoundException(path);
        return is;
    }
    /**
     * Throws IOException, with the DN as its message, when the attribute is unreadable or null.
     */
    public InputStream getFile(String[] baseURI, PortalConnection pc, String sObjectDN, String sAttr) 
    throws IOException
    {	InputStream is = queryFile(baseURI, pc, sObjectDN, sAttr);
    	if ( is == null ) {
			throw new IOException(sObjectDN);
		}
        return is;
    }


    /**
     * Both slash kinds become the platform separator before the name is resolved against pathBase,
     * so "a/b\c.xsl" becomes "a", "b", "c.xsl". FileNotFoundException is thrown when the
     * normalized path is not pathBase or a path below it.
     */
    public String resolveFilename(String filename) 
    throws FileNotFoundException
    {
        // Slash form the cross-platform pathname separator
        // Turn it to the separator used on this platform
        filename = filename.replace('/', File.separatorChar);
        filename = filename.replace('\\', File.separatorChar);

        // Skip over any leading slashes
        int i;
        for (i = 0; 
            i < filename.length() && filename.charAt(i) == File.separatorChar;
            i++)
        { }

        // Skip over one more slash.
        if (i < filename.length() && filename.charAt(i) == File.separatorChar)
            filename = filename.substring(i + 1);

        // Resolve the file name
        // This normalizes the path, including undoing "../" and "./" parts.
        File file = new File(pathBase, filename);
        file = new File(file.getAbsoluteFile().toPath().normalize().toString());
        String path = file.getPath();

        // Verify that the file is within the base directory.
        // Relative paths can wander outside the base directory.
        if (!file.toPath().startsWith(pathBase.toPath()))
            throw new FileNotFoundException(filename);
        
        return path;
    }


    private InputStream queryFile(String path, String[] baseURI) 
    throws IOException
    {
        return null;
    }
    private InputStream queryFile(String[] baseURI, PortalConnection pc, String sObjectDN, String sAttr) {
        byte[] bytes = null;
		try {
			bytes = pc.readByteArrayAttribute(sObjectDN, sAttr );
		} catch (PortalDirectoryException e) {
			e.printStackTrace();
		}
        if ( baseURI != null )
        {
			// This is set even when the read failed or gave null. For example:
			// "vnd.nds.stream:cn=T,o=X#attr".
			baseURI[0] = "vnd.nds.stream:" + sObjectDN  + "#" + sAttr;
        }
        if ( bytes == null )
            return null;
        return new ByteArrayInputStream( bytes );
    }

    
    private InputStream openFile(String path, String[] baseURI) 
    throws IOException
    {
        // Convert slash-form path to the path syntax used on this
        // platform.
        String platPath = path.replace('/',File.separatorChar);

        // Get the filename relative to the base dir.
        File filePath = new File(pathBase, platPath);
        // Returning null lets getFile report the requested path in FileNotFoundException.
        if (!filePath.exists() || !filePath.canRead())
            return null;

        if (baseURI != null)
        	baseURI[0] = filePath.toURL().toString();

        // The caller owns this stream and must close it.
        return new BufferedInputStream(new FileInputStream(filePath));
    }
}
