/*
 * Builds the rules XML from policy attributes held in a map, with no directory behind it, and
 * checks the exact text. policy turns name/value pairs into a PortalConnection that answers
 * attribute reads from the map, and rules turns it into the rules XML through XMLRulesUtil with
 * the real resource bundle. The tests cover a policy that forbids change, the grouping and
 * filtering of each rule, and two different policies built at once on two threads.
 */
package com.novell.forgotpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PortalDirectoryException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class XMLRulesUtilTest
{
    /**
     * Loaded once; the labels and headings asserted below come from this bundle.
     */
    private static final ResourceBundle RES = ResourceBundle.getBundle("com.novell.forgotpassword.forgottenresources");

    /** A policy entry held in a map; an attribute named "broken" cannot be read. */
    private static PortalConnection policy(String... attrs)
    {
        // Arguments come in name/value pairs, the same way Browser.post reads them.
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < attrs.length; i += 2)
            values.put(attrs[i], attrs[i + 1]);
        return new PortalConnection("localhost:1", "cn=x", "x")
        {
            public byte[] readByteArrayAttribute(String dn, String attr) throws PortalDirectoryException
            {
                // The check is on the value: any attribute whose value is "broken" throws when
                // read; an attribute not in the map reads as null.
                if ("broken".equals(values.get(attr)))
                    throw new PortalDirectoryException(attr);
                String v = values.get(attr);
                return v == null ? null : v.getBytes(StandardCharsets.UTF_8);
            }
        };
    }

    private static String rules(PortalConnection pc) throws Exception
    {
        return XMLRulesUtil.getUserRulesXMLFromPolicyDN("cn=policy", pc, RES);
    }

    @Test
    public void policyThatForbidsChangeGivesOnlyThatHeading() throws Exception
    {
        // PasswordAllowChange FALSE gives the one heading, and the minimum length of 8 is left
        // out.
        assertEquals("<RulesXML><Section><Heading><![CDATA[You are not allowed to change your password.]]></Heading>"
                + "</Section></RulesXML>", rules(policy("PasswordAllowChange", "FALSE", "PasswordMinimumLength", "8")));
    }

    @Test
    public void rulesAreGroupedAndFiltered() throws Exception
    {
        // Only the first line of the change message becomes the heading, a "false" maximum length
        // and an unreadable unique-characters value are left out, and the numeric section lists
        // only the forbidden first character and the minimum of 2.
        String xml = rules(policy("nspmChangePasswordMessage", "First line\nsecond line", "PasswordMinimumLength", "8",
                "nspmMaximumLength", "false", "nspmMinUniqueCharacters", "broken",
                "nspmNumericCharactersAllowed", "true", "nspmNumericAsFirstCharacter", "false",
                "nspmNumericAsLastCharacter", "true", "nspmMinNumericCharacters", "2",
                "nspmSpecialCharactersAllowed", "false", "nspmMinSpecialCharacters", "3",
                "nspmExcludeList", "secret\npassword", "PasswordUniqueRequired", "true"));
        assertTrue(xml.startsWith("<RulesXML><Section><Heading><![CDATA[First line]]></Heading></Section>"));
        assertFalse(xml.contains("second line"));
        assertTrue(xml.contains("<RuleLabel>Minimum number of characters</RuleLabel><RuleValue><![CDATA[8]]>"));
        assertFalse(xml.contains("Maximum number of characters"));
        assertFalse(xml.contains("unique characters"));
        assertTrue(xml.contains("<Heading><![CDATA[Numbers are allowed]]></Heading>"
                + "<Rule><RuleLabel>The first character may not be a number</RuleLabel><RuleValue><![CDATA[]]></RuleValue></Rule>"
                + "<Rule><RuleLabel>Minimum number of digits</RuleLabel><RuleValue><![CDATA[2]]></RuleValue></Rule></Section>"));
        // This heading appears although no attribute in the policy mentions case.
        assertTrue(xml.contains("<Heading><![CDATA[Passwords are case sensitive]]></Heading></Section>"));
        // Special characters are not allowed, so their minimum of 3 is not shown at all.
        assertFalse(xml.contains("special"));
        assertTrue(xml.contains("<Heading><![CDATA[Passwords you used before may not be used again]]></Heading></Section>"));
        // Each line of the exclude list becomes its own rule with an empty label.
        assertTrue(xml.endsWith("<Heading><![CDATA[These words may not be used]]></Heading>"
                + "<Rule><RuleLabel/><RuleValue><![CDATA[secret]]></RuleValue></Rule>"
                + "<Rule><RuleLabel/><RuleValue><![CDATA[password]]></RuleValue></Rule></Section></RulesXML>"));
    }

    @Test
    public void documentsBuiltAtTheSameTimeStayApart() throws Exception
    {
        PortalConnection shortRules = policy("PasswordMinimumLength", "6");
        PortalConnection longRules = policy("PasswordMinimumLength", "12", "nspmMaximumLength", "40");
        // Built alone first, as the results the threaded builds must equal.
        String expectedShort = rules(shortRules);
        String expectedLong = rules(longRules);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try
        {
            List<Future<String>> built = new ArrayList<>();
            // 200 builds on two threads, even indexes from the short policy and odd ones from the
            // long.
            for (int i = 0; i < 200; i++)
            {
                PortalConnection pc = i % 2 == 0 ? shortRules : longRules;
                built.add(pool.submit(() -> rules(pc)));
            }
            for (int i = 0; i < built.size(); i++)
                assertEquals(i % 2 == 0 ? expectedShort : expectedLong, built.get(i).get());
        }
        finally
        {
            pool.shutdown();
        }
    }
}
