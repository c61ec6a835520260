// Stand-in for the admin console's task context: locale, authentication broker, directory utilities and the
// message the task sets for its page.
package com.novell.emframe.dev;

import java.util.Locale;

public class TaskContext
{
    private final Locale locale;
    private final AuthenticationBroker broker;
    private String message = null;

    TaskContext(Locale locale, AuthenticationBroker broker)
    {
        this.locale = locale;
        this.broker = broker;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public AuthenticationBroker getAuthenticationBroker()
    {
        return broker;
    }

    public DirUtils getDirUtils()
    {
        return new DirUtils();
    }

    void setMessage(String message)
    {
        this.message = message;
    }

    /** What the task set through eMFrameUtils.setMessage, or null. */
    public String getMessage()
    {
        return message;
    }
}
