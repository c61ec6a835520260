// Stand-in for the portal's entry of the post-login list: a service to delegate to.
package com.novell.nps.authentication;

public class PostAuthServiceDelegateInfo
{
    private final String serviceName;
    private final int priority;

    public PostAuthServiceDelegateInfo(String serviceName, int priority)
    {
        this.serviceName = serviceName;
        this.priority = priority;
    }

    public String getServiceName()
    {
        return serviceName;
    }
}
