// Stand-in for the portal's map of stylesheet sets that a gadget fills for its page.
package com.novell.nps.gadgetManager;

import java.util.ArrayList;
import java.util.List;

public class StylesheetSetMap
{
    private final List<StylesheetSet> sets = new ArrayList<>();

    public void put(StylesheetSet set)
    {
        sets.add(set);
    }

    public StylesheetSet first()
    {
        return sets.isEmpty() ? null : sets.get(0);
    }
}
