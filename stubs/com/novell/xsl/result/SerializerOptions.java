// Stand-in for the XSLT library's serializer options: output encoding and media type.
package com.novell.xsl.result;

public class SerializerOptions
{
    private String encoding = null;
    private String mediaType = null;

    public SerializerOptions()
    {
    }

    public SerializerOptions(String encoding, String mediaType)
    {
        this.encoding = encoding;
        this.mediaType = mediaType;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getMediaType()
    {
        return mediaType;
    }
}
