/*
 * Exposes an in-memory byte array with a fixed MIME type as a read-only activation DataSource.
 */
package com.novell.forgotpassword.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource 
{
    private byte[] data;
    private String mimeType;

    public ByteArrayDataSource(byte[] data, String mimeType) 
    {
        // Both arguments are required, and null for either is rejected at construction.
        if (data == null || mimeType == null) 
        {
            throw new IllegalArgumentException();
        }
        this.data = data;
        this.mimeType = mimeType;
    } 

    /**
     * Each call returns a new stream from the start, so the content can be read repeatedly.
     */
    public InputStream getInputStream()   throws IOException {
        return new ByteArrayInputStream(data);
    }


     public OutputStream getOutputStream()   throws IOException {
        throw new IOException("ByteArrayDataSource does not support writing");
    }


    public String getContentType() {
         return mimeType;
    }

    public String getName() {

        // The source has no name, so this returns an empty string.
        return "";
    }
}
