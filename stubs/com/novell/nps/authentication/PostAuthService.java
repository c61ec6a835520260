// Stand-in for the portal's post-login service type: after a login the portal asks it which services the user must pass.
package com.novell.nps.authentication;

import com.novell.nps.sessionManager.PortalSession;

import java.util.List;

public abstract class PostAuthService
{
    /** A list of PostAuthServiceDelegateInfo, in the order the services are to be shown. */
    public abstract List getPostAuthServiceDelegates(PortalSession session, PortalConnection pc)
            throws PostAuthServiceException;
}
