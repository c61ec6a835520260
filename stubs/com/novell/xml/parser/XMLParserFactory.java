// Stand-in for the XML library's parser factory.
package com.novell.xml.parser;

public class XMLParserFactory
{
    public static XMLParser newParser()
    {
        return new XMLParser();
    }
}
