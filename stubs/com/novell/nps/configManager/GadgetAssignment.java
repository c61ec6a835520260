// Stand-in for the portal's gadget assignment: how a gadget class is registered as a service.
package com.novell.nps.configManager;

public class GadgetAssignment
{
    private String gadgetDN;
    private String assignmentName;
    private String serviceName;
    private String column;
    private int gadgetAssignmentID;
    private String gadgetInstanceClass;
    private boolean hasFrame;
    private String location;
    private String priority;
    private boolean isServiceAssignment;
    private boolean supportsFullFrame;
    private boolean supportsTableData;

    public void setGadgetDN(String s) { gadgetDN = s; }
    public void setAssignmentName(String s) { assignmentName = s; }
    public void setServiceName(String s) { serviceName = s; }
    public String getServiceName() { return serviceName; }
    public void setColumn(String s) { column = s; }
    public void setGadgetAssignmentID(int i) { gadgetAssignmentID = i; }
    public void setGadgetInstanceClass(String s) { gadgetInstanceClass = s; }
    public String getGadgetInstanceClass() { return gadgetInstanceClass; }
    public void setHasFrame(boolean b) { hasFrame = b; }
    public void setLocation(String s) { location = s; }
    public void setPriority(String s) { priority = s; }
    public void setIsServiceAssignment(boolean b) { isServiceAssignment = b; }
    public void setSupportsFullFrame(boolean b) { supportsFullFrame = b; }
    public void setSupportsTableData(boolean b) { supportsTableData = b; }
}
