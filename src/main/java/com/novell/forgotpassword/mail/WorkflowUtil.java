/*
 * Builds and reads the XML fragments exchanged with a workflow shim: status reports, named item
 * elements, add-association commands and initialization parameters. addStatusElement and
 * addAddAssociation create nodes from the target element's owner document and append them to it,
 * while createItem and cloneSubtree return nodes the caller must insert. getShimParams reads typed
 * option values from the shim's options and state elements through extractValues into one
 * ShimParams map. It then rejects the call if any required name is still absent. The status and
 * type constants at the end are indexes into the string arrays that supply attribute values.
 */
package com.novell.forgotpassword.mail;

import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>
 * Utilities relating to Workflow documents.
 * </p>
 */
public abstract class WorkflowUtil
{
    /**
     * Avoid instance creation of this class.
     */
    private WorkflowUtil()
    {
        // Nothing to do.
    }
    
    /**
     * Create a new a &lt;status&gt; element.
     * 
     * @param parent The parent element. The &lt;status&gt; element will be added
     *      as the last child of this parent element.
     * @param level The status level. [required]
     * @param message The status message.
     * @param eventID The event identifier (optional; specify null if none).
     * @param type The status type.
     * @return The new &lt;status&gt; element [never null].
     */
    static public Element addStatusElement(Element parent, int level, String message, String eventID, int type)
    {
        // Nodes are created by the parent's owner document, because a node made by another
        // document could not be appended to parent.
        Document document = parent.getOwnerDocument();
        Element status = document.createElement("status");

        // The element is appended before its attributes are set, so each call adds a new status
        // after any earlier ones.
        parent.appendChild(status);

        // level indexes STATUS_LEVELS, e.g. STATUS_WARNING (3) gives level="warning"; unlike type,
        // an index outside 0..4 is not caught, and the ArrayIndexOutOfBoundsException reaches the
        // caller after the empty status is already appended.
        status.setAttribute("level", STATUS_LEVELS[level]);

        // A null or empty eventID leaves the event-id attribute out entirely rather than writing
        // an empty value.
        if (eventID != null && eventID.length() > 0)
        {
            status.setAttribute("event-id", eventID);
        }

        // An out-of-range type only drops the attribute: TYPE_DRIVER_GENERAL (3) writes
        // type="driver-general", while 9 writes nothing.
        try
        {
            status.setAttribute("type", TYPE_STRINGS[type]);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // bad index; don't set type at all
        }

        // The message becomes the element's text content; a null or empty message leaves status
        // with no children.
        if (message != null && message.length() > 0)
        {
            Text msg = document.createTextNode(message);
            status.appendChild(msg);
        }
        
        return status;
    }

    /**
     * Builds a detached item element in factory's document, with name as its name attribute and
     * value as its text. Any name containing the lowercase substring password, such as
     * "newpassword", also gets the sensitive flag; the test is case-sensitive, so "Password" does
     * not.
     */
    static public Element createItem(Document factory, String name, String value)
    {
        Element item = factory.createElement(WorkflowConstants.TAG_ITEM);

        item.setAttribute(WorkflowConstants.ATTR_NAME, name);

        if (name.indexOf("password") != -1)
        {
            item.setAttribute(WorkflowConstants.ATTR_IS_SENSITIVE, WorkflowConstants.VALUE_TRUE);
        }

        Text text = factory.createTextNode(value);

        item.appendChild(text);

        return item;
    }

    /**
     * Find a named 'item' element under a node.
     * 
     * @param name The name of the item element to find. [required]
     * @param parent The parent node, either a Document or an Element. [required]
     * @return The matching Element, or null if none found.
     */
    static public Element findItem(String name, Node parent)
    {
        NodeList list;

        // Only elements and documents are searched; any other node type yields null at once.
        if (parent.getNodeType() == Node.ELEMENT_NODE)
        {
            list = ((Element) parent).getElementsByTagName(WorkflowConstants.TAG_ITEM);
        }
        else if (parent.getNodeType() == Node.DOCUMENT_NODE)
        {
            list = ((Document) parent).getElementsByTagName(WorkflowConstants.TAG_ITEM);
        }
        else
        {
            return null;
        }

        Element element;

        // The list holds every descendant item in document order, so nested items count and the
        // first with a matching name wins; item() returns null past the end, which ends the loop.
        for (int ii = 0; (element = (Element) list.item(ii++)) != null;)
        {
            if (name.equals(element.getAttribute(WorkflowConstants.ATTR_NAME)))
            {
                return element;
            }
        }

        return null;
    }

    /**
     * Returns the value of the first item named name found by findItem, or null when no such item
     * exists.
     */
    static public String getItemValue(String name, Node parent)
    {
        Element item = findItem(name, parent);

        if (item == null)
        {
            return null;
        }

        return XPathUtil.getNodeValue(item);
    }

    /**
     * Get the contents of an "association" sub-element if it exists.
     * 
     * @param command An element. This must be an element that can contain and
     *      'association' sub-element, for example command:modify-object.
     * @return The association string, or null if none.
     */
    static public String getAssociation(Element command)
    {
        // Only direct children are checked, unlike findItem; the first association element's
        // string value is returned and later ones are ignored.
        for (Node childNode = command.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
        {
            if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals(WorkflowConstants.ASSOCIATION))
            {
                return Util.getXSLStringValue(childNode);
            }
        }

        return null;
    }

    /**
     * Appends one add-association to output for assocValue unless an identical one is already a
     * direct child, so repeated calls with the same value add nothing. dest-dn is copied from
     * opElement's src-dn and event-id is copied when present; a missing src-dn throws before
     * anything is appended.
     */
    static public Element addAddAssociation(Element output, Element opElement, String assocValue) throws Exception
    {
        Document doc = output.getOwnerDocument();

        //Search for existing element
        Node node;

        for (node = output.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("add-association"))
            {
                //Check the value
                if (assocValue.equals(XPathUtil.getNodeValue(node)))
                {
                    //We already have this association just return existing node
                    return (Element) node;
                }
            }
        }

        //Not found
        //Create new add-association element
        Element addAssoc = doc.createElement("add-association");
        //get the dn attribute off the input element
        String destDn = opElement.getAttribute("src-dn");

        // getAttribute returns an empty string for an absent attribute, so a length below one
        // means src-dn is missing or empty.
        if (destDn.length() < 1)
        {
            throw new Exception("No src-dn on element");
        }

        addAssoc.setAttribute("dest-dn", destDn);

        String eventId = opElement.getAttribute("event-id");

        // An absent event-id is likewise empty and is not copied.
        if (eventId.length() > 0)
        {
            addAssoc.setAttribute("event-id", eventId);
        }

        Text text = doc.createTextNode(assocValue);

        addAssoc.appendChild(text);

        // The element is appended only after validation, so a thrown exception leaves output
        // unchanged.
        output.appendChild(addAssoc);

        return addAssoc;
    }

    /**
     * Rebuilds sourceRoot and its descendants as new nodes owned by targetDoc, so the copy can be
     * inserted into a document other than the source's. Node types without a case, such as a whole
     * Document, return null, and so does any DOMException raised while creating a node.
     */
    static public Node cloneSubtree(Document targetDoc, Node sourceRoot)
    {
        try
        {
            switch (sourceRoot.getNodeType())
            {
            case Node.ELEMENT_NODE:
                Element sourceElement = (Element) sourceRoot;
                Element clonedElement = targetDoc.createElement(sourceElement.getNodeName());
                NamedNodeMap attributes = sourceElement.getAttributes();

                // Attributes are copied by qualified name and value through setAttribute, so the
                // source attribute's namespace is not carried into the clone.
                for (int ii = 0; ii < attributes.getLength(); ii++)
                {
                    Attr attr = (Attr) attributes.item(ii);

                    clonedElement.setAttribute(attr.getName(), attr.getValue());
                }

                NodeList children = sourceElement.getChildNodes();

                for (int ii = 0; ii < children.getLength(); ii++)
                {
                    // Recursing over children in order keeps their order; each child's copy is
                    // created by targetDoc.
                    clonedElement.appendChild(cloneSubtree(targetDoc, children.item(ii)));
                }

                return clonedElement;

            case Node.ATTRIBUTE_NODE:
                Attr clonedAttr = targetDoc.createAttribute(((Attr) sourceRoot).getName());

                clonedAttr.setValue(((Attr) sourceRoot).getValue());

                return clonedAttr;

            case Node.TEXT_NODE:
                return targetDoc.createTextNode(((Text) sourceRoot).getData());

            case Node.CDATA_SECTION_NODE:
                return targetDoc.createCDATASection(((CDATASection) sourceRoot).getData());

            case Node.ENTITY_REFERENCE_NODE:
                // Only the reference's name is copied, not the child nodes of the source
                // reference.
                return targetDoc.createEntityReference(sourceRoot.getNodeName());

            case Node.PROCESSING_INSTRUCTION_NODE:
                return targetDoc.createProcessingInstruction(sourceRoot.getNodeName(), sourceRoot.getNodeValue());

            case Node.COMMENT_NODE:
                return targetDoc.createComment(sourceRoot.getNodeValue());

            case Node.DOCUMENT_FRAGMENT_NODE:
                DocumentFragment clonedFragment = targetDoc.createDocumentFragment();

                // This reuses the children variable declared in the element case, because all
                // cases share one switch scope.
                children = sourceRoot.getChildNodes();

                for (int ii = 0; ii < children.getLength(); ii++)
                {
                    clonedFragment.appendChild(cloneSubtree(targetDoc, children.item(ii)));
                }

                return clonedFragment;
            }
        }
        catch (DOMException de)
        {
            // Nothing to do.
        }

        return null;
    }

    /**
     * Holder filled by getAuthenticationParams; each field stays null when its element is absent.
     */
    static public class AuthenticationParams
    {
        public String authenticationId = null;
        public String authenticationContext = null;
        public String applicationPassword = null;
    }

    /**
     * Stores the string values of the first server, user and password elements under the first
     * authentication-info element as context, id and password. If no init-params element exists,
     * all fields stay null. authentication-info is looked up across the whole document, not only
     * inside init-params.
     */
    static public AuthenticationParams getAuthenticationParams(Document initDocument)
    {
        AuthenticationParams params = new AuthenticationParams();
        NodeList nodeList = initDocument.getElementsByTagName("init-params");
        Element initParams = (Element) nodeList.item(0);

        if (initParams == null)
        {
            return params;
        }

        nodeList = initDocument.getElementsByTagName("authentication-info");

        Element authInfo = (Element) nodeList.item(0);

        if (authInfo == null)
        {
            return params;
        }

        nodeList = authInfo.getElementsByTagName("server");

        Element server = (Element) nodeList.item(0);

        if (server != null)
        {
            params.authenticationContext = Util.getXSLStringValue(server);
        }

        nodeList = authInfo.getElementsByTagName("user");

        Element user = (Element) nodeList.item(0);

        if (user != null)
        {
            params.authenticationId = Util.getXSLStringValue(user);
        }

        nodeList = authInfo.getElementsByTagName("password");

        Element password = (Element) nodeList.item(0);

        if (password != null)
        {
            params.applicationPassword = Util.getXSLStringValue(password);
        }

        return params;
    }

    /**
     * Describes one expected option: the element name to look for, which type constant governs
     * parsing in extractValues, and whether getShimParams must find a value.
     */
    static public class ShimParamDesc
    {
        public static final int STRING_TYPE = 0;
        public static final int INT_TYPE = 1;
        public static final int BOOLEAN_TYPE = 2;
        public String paramName;
        public int paramType;
        public boolean required;

        public ShimParamDesc(String name, int type, boolean required)
        {
            this.paramName = name;
            this.paramType = type;
            this.required = required;
        }
    }

    /**
     * Reads each described parameter from the first <shimName>-options element and then from the
     * first <shimName>-state element; e.g. shim name mail looks for mail-options and mail-state.
     * Both write to the same map, so a value in state overrides the same name in options. Type
     * errors throw at once from extractValues; otherwise every missing required name is collected
     * into one IllegalArgumentException.
     */
    static public ShimParams getShimParams(Document initDocument, String shimName, ShimParamDesc[] paramDesc)
            throws IllegalArgumentException
    {
        ShimParams params = new ShimParams();

        //Content from the shim-options element
        String optionsName = shimName + "-options";
        NodeList nodeList = initDocument.getElementsByTagName(optionsName);
        Element optionsElement = (Element) nodeList.item(0);

        // A missing options or state element contributes nothing, because extractValues returns
        // immediately on null.
        extractValues(optionsElement, params, paramDesc);

        //Content from the shim-state element
        String stateName = shimName + "-state";

        nodeList = initDocument.getElementsByTagName(stateName);

        Element stateElement = (Element) nodeList.item(0);

        extractValues(stateElement, params, paramDesc);

        //Check for any required params missing.
        StringBuffer errorList = new StringBuffer(128);
        int errorCount = 0;

        for (int ii = 0; ii < paramDesc.length; ii++)
        {
            // This check runs after both sources, so a required value found in either satisfies
            // it; an option that is present but empty was skipped and still counts as missing.
            if (paramDesc[ii].required && params.haveParam(paramDesc[ii].paramName) == false)
            {
                errorCount++;
                // Each missing name adds a newline-prefixed line, so the message starts with a
                // newline.
                errorList.append('\n');
                errorList.append("missing required option: '" + paramDesc[ii].paramName + "'");
            }
        }

        if (errorCount > 0)
        {
            throw new IllegalArgumentException(errorList.toString());
        }

        return params;
    }

    /**
     * For each description, takes the first descendant element with that name, converts its string
     * value according to paramType and stores it in params. An empty value is skipped and leaves
     * any earlier value for that name in place.
     */
    private static void extractValues(Element optionsElement, ShimParams params, ShimParamDesc[] paramDesc)
    {
        if (optionsElement == null)
        {
            return;
        }

        for (int ii = 0; ii < paramDesc.length; ii++)
        {
            NodeList nodeList = optionsElement.getElementsByTagName(paramDesc[ii].paramName);
            Element option = (Element) nodeList.item(0);

            if (option != null)
            {
                String content = Util.getXSLStringValue(option);

                if (content == null || content.length() == 0)
                {
                    continue;
                }

                if (paramDesc[ii].paramType == ShimParamDesc.STRING_TYPE)
                {
                    params.putStringParam(paramDesc[ii].paramName, content);
                }
                else if (paramDesc[ii].paramType == ShimParamDesc.INT_TYPE)
                {
                    try
                    {
                        // Text that Integer.parseInt rejects, such as "5x", is reported as a type
                        // error naming the option.
                        int value = Integer.parseInt(content);

                        params.putIntParam(paramDesc[ii].paramName, value);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException("option '" + paramDesc[ii].paramName
                                + "' must be integer type");
                    }
                }
                else
                //BOOLEAN_TYPE
                {
                    // Lower-casing makes the match case-insensitive, so YES or True are accepted;
                    // any paramType other than string or int lands in this branch.
                    content = content.toLowerCase();

                    if (content.equals("true") || content.equals("yes") || content.equals("1"))
                    {
                        params.putBooleanParam(paramDesc[ii].paramName, true);
                    }
                    else if (content.equals("false") || content.equals("no") || content.equals("0"))
                    {
                        params.putBooleanParam(paramDesc[ii].paramName, false);
                    }
                    else
                    {
                        throw new IllegalArgumentException("option '" + paramDesc[ii].paramName
                                + "' must be yes|no|true|false|1|0");
                    }
                }
            }
        }
    }

    /**
     * Typed name-to-value map filled by extractValues. Values are stored as String, Integer or
     * Boolean and each getter casts to its own type, so reading a name with the wrong getter
     * throws ClassCastException.
     */
    static public class ShimParams
    {
        public static final int FALSE = 0;
        public static final int TRUE = 1;
        public static final int NOT_SPECIFIED = 2;

        public void putStringParam(String name, String value)
        {
            paramMap.put(name, value);
        }

        public String getStringParam(String name)
        {
            return (String) paramMap.get(name);
        }

        public void putIntParam(String name, int value)
        {
            paramMap.put(name, new Integer(value));
        }

        // Returns -1 if there is no
        // value in the map.
        public int getIntParam(String name)
        {
            // -1 marks absence, so a stored -1 cannot be told from a missing value except through
            // haveParam.
            int retVal = -1;
            Integer intObject = (Integer) paramMap.get(name);

            if (intObject != null)
            {
                retVal = intObject.intValue();
            }

            return (retVal);
        }

        public void putBooleanParam(String name, boolean value)
        {
            paramMap.put(name, value ? Boolean.TRUE : Boolean.FALSE);
        }

        // Returns NOT_SPECIFIED if there is no value in the map. FALSE and TRUE
        // are returned for the cases where the map contains the name/value pair.
        public int getBooleanParam(String name)
        {
            // The three-way result lets callers apply their own default when the option was not
            // given.
            int retVal = NOT_SPECIFIED;
            Boolean boolObject = (Boolean) paramMap.get(name);

            if (boolObject != null)
            {
                retVal = boolObject.booleanValue() == true ? TRUE : FALSE;
            }

            return (retVal);
        }

        public boolean haveParam(String name)
        {
            return paramMap.containsKey(name);
        }

        private Map paramMap = new HashMap();
    }

    /**
     * Indexed by the STATUS_ constants below, so the order of these strings must match those
     * values.
     */
    protected static final String[] STATUS_LEVELS =
    {
        "success", "fatal", "error", "warning", "retry"
    };
    /**
     * Indexed by the TYPE_ constants; addStatusElement skips the attribute for indexes outside
     * this array.
     */
    protected static final String[] TYPE_STRINGS =
    {
        "app-general", "app-authentication", "app-connection", "driver-general", "driver-status", "password-set-operation"
    };
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FATAL = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_WARNING = 3;
    public static final int STATUS_RETRY = 4;
    public static final int TYPE_APP_GENERAL = 0;
    public static final int TYPE_APP_AUTHENTICATION = 1;
    public static final int TYPE_APP_CONNECTION = 2;
    public static final int TYPE_DRIVER_GENERAL = 3;
    public static final int TYPE_DRIVER_STATUS = 4;
}
