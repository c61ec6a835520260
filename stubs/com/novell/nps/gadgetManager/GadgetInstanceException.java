// Stand-in for the portal's gadget exception (the portal host is not in this repo).
package com.novell.nps.gadgetManager;

public class GadgetInstanceException extends Exception
{
    public GadgetInstanceException(String message)
    {
        super(message);
    }
}
