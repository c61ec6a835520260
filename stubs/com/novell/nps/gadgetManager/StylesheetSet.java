// Stand-in for the portal's stylesheet set: a module folder and its sheets, the first one rendering the page.
package com.novell.nps.gadgetManager;

import java.util.ArrayList;
import java.util.List;

public class StylesheetSet
{
    private final String module;
    private final List<String> sheets = new ArrayList<>();

    public StylesheetSet(String module)
    {
        this.module = module;
    }

    public void add(String sheet)
    {
        sheets.add(sheet);
    }

    /** Path of the page's sheet below portal/modules, or null for an empty set. */
    public String getMainSheet()
    {
        return sheets.isEmpty() ? null : module + "/" + sheets.get(0);
    }
}
