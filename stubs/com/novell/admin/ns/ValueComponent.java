// Stand-in for the console namespace API's attribute value.
package com.novell.admin.ns;

public interface ValueComponent
{
}
