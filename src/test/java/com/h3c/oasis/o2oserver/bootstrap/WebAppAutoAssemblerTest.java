/*
 * Builds WEB-INF/web.xml from the template WEB-INF/assembly/web.xml, .xmlf fragments in
 * assembly/webfragments and faces configs in assembly/jsfconfigs. The test then reads the result
 * back with DOM. The first test checks the merged order, CDATA text and the extended JSF
 * parameter. The second checks that web.xml keeps its earlier content when there is no template,
 * or when a fragment cannot be merged.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebAppAutoAssemblerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The template carries the javax.faces.CONFIG_FILES parameter that the assembler extends. It
     * also holds one filter, one filter-mapping and one listener, so fragment elements have a
     * group to join.
     */
    private static final String TEMPLATE = "<web-app>"
            + "<context-param><param-name>javax.faces.CONFIG_FILES</param-name>"
            + "<param-value>/WEB-INF/faces.xml</param-value></context-param>"
            + "<filter><filter-name>f1</filter-name></filter>"
            + "<filter-mapping><filter-name>f1</filter-name></filter-mapping>"
            + "<listener><listener-class>L1</listener-class></listener></web-app>";

    private static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    @Test
    public void fragmentsAndJsfConfigsAreMergedInSchemaOrder() throws Exception {
        File app = tmp.newFolder("app");
        File template = new File(app, "WEB-INF/assembly/web.xml");
        write(template, TEMPLATE);
        // The fragment has three top-level elements with no single root, in an order opposite to
        // the schema. Its CDATA holds a '<' that must come through as text.
        write(new File(app, "WEB-INF/assembly/webfragments/more.xmlf"),
                "<listener><listener-class>L2</listener-class></listener>\n<filter><filter-name>f2</filter-name></filter>\n"
                + "<context-param><param-name>p</param-name><param-value><![CDATA[a<b]]></param-value></context-param>");
        // Only the file's path matters: the expected parameter gains
        // ",/WEB-INF/assembly/jsfconfigs/a.xml" after the template's value.
        write(new File(app, "WEB-INF/assembly/jsfconfigs/a.xml"), "<faces-config/>");

        new WebAppAutoAssembler(app.getPath()).assembleWebConfig();

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(app, "WEB-INF/web.xml")).getDocumentElement();
        List<String> children = new ArrayList<String>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Whitespace is removed from the text, so the assembler's indentation and line
                // breaks do not affect the comparison.
                children.add(n.getNodeName() + ":" + n.getTextContent().replaceAll("\\s+", ""));
            }
        }
        // Elements are grouped by kind: context-params, filters, filter-mappings, then listeners.
        // Within a group, template elements come before fragment elements, for example f1 before
        // f2 and L1 before L2.
        assertEquals(Arrays.asList(
                "context-param:javax.faces.CONFIG_FILES/WEB-INF/faces.xml,/WEB-INF/assembly/jsfconfigs/a.xml",
                "context-param:pa<b", "filter:f1", "filter:f2", "filter-mapping:f1", "listener:L1", "listener:L2"), children);
        // The template must stay byte for byte as written; only WEB-INF/web.xml is produced.
        assertEquals(TEMPLATE, FileUtils.readFileToString(template, StandardCharsets.UTF_8));
    }

    @Test
    public void webXmlStaysWithoutATemplateOrWhenAFragmentFails() throws Exception {
        File app = tmp.newFolder("plain");
        File webXml = new File(app, "WEB-INF/web.xml");
        write(webXml, TEMPLATE);
        // An empty webfragments folder without a template must leave the handwritten web.xml
        // alone.
        new File(app, "WEB-INF/assembly/webfragments").mkdirs();

        new WebAppAutoAssembler(app.getPath()).assembleWebConfig();
        assertEquals(TEMPLATE, FileUtils.readFileToString(webXml, StandardCharsets.UTF_8));

        write(new File(app, "WEB-INF/assembly/web.xml"), TEMPLATE);
        // A fragment that begins with an XML declaration is expected not to merge, and web.xml
        // must then keep the content it had before.
        write(new File(app, "WEB-INF/assembly/webfragments/declared.xmlf"),
                "<?xml version=\"1.0\"?>\n<servlet><servlet-name>s</servlet-name></servlet>");
        new WebAppAutoAssembler(app.getPath()).assembleWebConfig();
        assertEquals(TEMPLATE, FileUtils.readFileToString(webXml, StandardCharsets.UTF_8));
    }
}
