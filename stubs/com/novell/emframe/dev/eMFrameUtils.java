// Stand-in for the admin console's utilities: the message shown on the task's page.
package com.novell.emframe.dev;

public class eMFrameUtils
{
    public static void setMessage(String type, String title, String message, String detail, TaskContext ctx)
    {
        ctx.setMessage(title + " (" + type + "): " + message);
    }
}
