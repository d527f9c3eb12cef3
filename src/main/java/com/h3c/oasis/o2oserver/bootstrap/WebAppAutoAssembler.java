/*
 * Builds an application's deployed WEB-INF/web.xml from the template WEB-INF/assembly/web.xml.
 * assembleWebConfig parses the template into webXmlDocument, and every later step edits that
 * document in memory. First, each *.xmlf file in assembly/webfragments is wrapped in a web-app
 * root, parsed, and its elements are copied to their ordered place. Next, the *.xml files in
 * assembly/jsfconfigs are appended to the javax.faces.CONFIG_FILES context parameter, and finally
 * the document is saved as WEB-INF/web.xml. The template itself is never written, so each run
 * starts from the same base and repeated startups do not pile up entries.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WebAppAutoAssembler
{   
    private static Log logger =LogFactory.getLog(WebAppAutoAssembler.class);
    
    private static final String webInfDirName = "WEB-INF/";
    private static final String webXmlName = "web.xml";
    /**
     * The trailing slashes matter where these names are joined into the context-relative JSF path,
     * giving for example /WEB-INF/assembly/jsfconfigs/faces-a.xml.
     */
    private static final String assemblyDirName = "assembly/";
    private static final String webFragmentsDirName = "webfragments/";
    /**
     * Only files with this exact suffix are merged; any other files in webfragments are ignored.
     */
    private static final String webFragmentSuffix = ".xmlf";
    private static final String jsfConfigsDirName = "jsfconfigs/";
    private static final String dwrConfigsDirName = "dwrconfigs/";
    
    private File webAppRoot = null;
    private File webInfDir = null;
    private File assemblyDir = null;
    private File webFragmentsDir = null;
    private File jsfConfigsDir = null;
    /**
     * Holds the parsed template, which all merge steps change in place. It is null until
     * assembleWebConfig parses it, so the private steps must not run before that.
     */
    private Document webXmlDocument = null;
    /** set when a web fragment could not be added; the deployed web.xml is then not overwritten */
    private boolean fragmentFailed = false;


    /**
     * Top-level web.xml element names in their descriptor order. insertFragmentElements uses this
     * list both to ignore names that are not in it and to find where a merged element must go.
     */
    private static final String[] webXmlElementOrder =
    {
        "description",
        "display-name",
        "icon",
        "distributable",
        "context-param",
        "filter",
        "filter-mapping",
        "listener",
        "servlet",
        "servlet-mapping",
        "session-config",
        "mime-mapping",
        "welcome-file-list",
        "error-page",
        "jsp-config",
        "security-constraint",
        "login-config",
        "security-role",
        "env-entry",
        "ejb-ref",
        "ejb-local-ref",
        "service-ref",
        "resource-ref",
        "resource-env-ref",
        "message-destination-ref",
        "message-destination",
        "locale-encoding-mapping-list"
    };

    /**
     * Only records the path; assembleWebConfig checks whether it exists.
     */
    public WebAppAutoAssembler(String webappRoot)
    {
        webAppRoot = new File(webappRoot);
    }
    
    /**
     * A missing application root, WEB-INF directory or assembly/web.xml template ends the run with
     * a log entry and leaves the deployed web.xml untouched. Fragments are merged before the JSF
     * files, so a CONFIG_FILES parameter that comes from a fragment is found as well.
     */
    public void assembleWebConfig()
    {
        if (!webAppRoot.exists())
        {
            logger.error("webapp's root not find: " + webAppRoot.getPath());
            return;
        }
        
        webInfDir = new File(webAppRoot, webInfDirName);
        if (!webInfDir.exists())
        {
            logger.error("webapp's config path not find: " + webInfDir.getPath());
            return;
        }
        
        assemblyDir = new File(webInfDir, assemblyDirName);
        if (!assemblyDir.exists() && logger.isDebugEnabled())
        {
            logger.debug("Can not find subdir 'assembly/' of '" + webInfDir 
                    + "', auto-assembly is skipped.");
            
            return;
        }
        
        try
        {
            File webXmlFile = new File(assemblyDir, webXmlName);
            if (!webXmlFile.exists())
            {
                logger.warn("Can not find assembly web.xml - " + webXmlFile.getPath());
                return;
            }
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // A parse failure is caught here and stops the assembly, so nothing is written.
            webXmlDocument = docBuilder.parse(webXmlFile);
        }
        catch (Exception ex)
        {
            logger.error("Parse original web.xml error", ex);
            return;
        }
        
        // Both the webfragments and the jsfconfigs directories are optional. If neither exists,
        // the template is saved unchanged as WEB-INF/web.xml.
        webFragmentsDir = new File(assemblyDir, webFragmentsDirName);
        if (webFragmentsDir.exists())
        {
            assembleWebFragments();
        }
        
        jsfConfigsDir = new File(assemblyDir, jsfConfigsDirName);
        if (jsfConfigsDir.exists())
        {
            addJsfConfigFiles();
        }

        // A fragment that failed leaves the deployed web.xml as it is, rather than one without
        // that fragment's elements.
        if (fragmentFailed)
        {
            return;
        }

        saveWebXml();
        
        
    }
    
    private void assembleWebFragments()
    {
        
        /**
         * 获取webfragments目录中的所有文件，只处理.xmlf后缀的文件
         */
        FileFilter fileFilter = new FileFilter()
        {   
            @Override
            public boolean accept(File pathname)
            {
                // The suffix test runs on the whole path and is case-sensitive, so a name ending
                // in .XMLF is skipped. Subdirectories are not searched.
                if (pathname.isFile() && pathname.getPath().endsWith(webFragmentSuffix))
                {
                    return true;
                }
                else
                {    
                    return false;
                }
            }
        };

        // listFiles gives no guaranteed order, and each fragment's elements go after those already
        // present. So the order of elements taken from different fragments follows this listing.
        File[] webfragments = webFragmentsDir.listFiles(fileFilter);
        for (File webFragment : webfragments)
        {
            if (logger.isDebugEnabled())
                logger.debug("Assemble web fragment \"" + webFragment.getPath() + "\" to web.xml");
            
            // A failing fragment is logged inside addWebFragment and the loop goes on with the
            // rest; the failure only stops the final save.
            addWebFragment(webFragment);
        }
        
    }
    
    private void addJsfConfigFiles()
    {

        FileFilter fileFilter = new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                if (pathname.isFile() && pathname.getPath().endsWith(".xml"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        };

        File[] jsfConfigFiles = jsfConfigsDir.listFiles(fileFilter);
        StringBuilder sb = new StringBuilder();
        for (File jsfConfigFile : jsfConfigFiles)
        {
            // The paths are built from the fixed directory names, not from the file's location on
            // disk. For example, faces-a.xml becomes /WEB-INF/assembly/jsfconfigs/faces-a.xml.
            String filePath = "/WEB-INF/" + assemblyDirName + jsfConfigsDirName
                            + jsfConfigFile.getName();
            
            if (logger.isDebugEnabled())
                logger.debug("Add JSF config file \"" + filePath + "\" to web.xml");
            // Each path is followed by a comma and the last comma is removed, so a.xml and b.xml
            // give ".../a.xml,.../b.xml". With no matching files the document stays unchanged.
            sb.append(filePath + ",");
        }
        
        if (sb.length() > 0)
        {
            sb.deleteCharAt(sb.length() - 1);
            Element docElement = webXmlDocument.getDocumentElement();
            // This search runs after the fragments are merged, so context-param elements copied
            // from fragments count too. Only the first one whose param-name is
            // javax.faces.CONFIG_FILES is updated, through its first param-value.
            NodeList contextParams = docElement.getElementsByTagName("context-param");
            int i = 0;
            for ( ; i < contextParams.getLength(); i++)
            {
                Element contextParam = (Element) contextParams.item(i);
                Element paramName = (Element) (contextParam.getElementsByTagName("param-name").item(0));
                if (paramName.getTextContent().trim().equals("javax.faces.CONFIG_FILES"))
                {
                    Element paramValue = (Element) (contextParam.getElementsByTagName("param-value").item(0));
                    String originValue = paramValue.getTextContent();
                    
                    String newValue;
                    // The join keeps exactly one comma between old and new paths. "x.xml" becomes
                    // "x.xml,<new>", "x.xml," also becomes "x.xml,<new>", and a blank value is
                    // replaced by the new list alone.
                    if (StringUtils.isNotBlank(originValue))
                    {
                        originValue = originValue.trim();
                        if (!originValue.endsWith(","))
                        {
                            newValue = originValue + "," + sb.toString();
                        }
                        else
                        {
                            newValue = originValue + sb.toString();
                        }
                    }
                    else
                    {
                        newValue = sb.toString();
                    }
                    
                    paramValue.setTextContent(newValue);
                    break;
                }
            }
            // An index equal to the list length means no parameter matched. The error is only
            // logged, and the document is still saved without the JSF paths.
            if (i == contextParams.getLength())
            {
                logger.error("Can not find <context-param> which param-name=\"javax.faces.CONFIG_FILES\"");
                
            }
        }

    }
    
    /**
     * 将分散的web-fragment配置合并到assembly目录的web.xml文件
     * 
     * @param fragmentFile xml格式的web-fragment配置文件
     */
    private void addWebFragment(File fragmentFile)
    {
        File fragmentDocumentFile= null;
        try
        {
            // The temporary file in the default temp directory holds the wrapped copy of the
            // fragment. It is deleted in finally whether the merge worked or not, and a failed
            // delete is only traced.
            fragmentDocumentFile = File.createTempFile("_webfragment", ".xml.tmp");
            
            wrapFragment(fragmentFile, fragmentDocumentFile);
            
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document fragmentDocument = docBuilder.parse(fragmentDocumentFile);
            
            mergeFragmentDocument(fragmentDocument);
            
        }
        catch (Exception ex)
        {
            logger.error("Add web fragment to web.xml error", ex);
            fragmentFailed = true;
        }
        finally
        {
            boolean deleteRet = true;
            if (fragmentDocumentFile != null)
            {
                deleteRet = fragmentDocumentFile.delete();
                if (!deleteRet)
                {
                    logger.trace("delete tmpFile failed, " + fragmentDocumentFile.getPath());
                }
            }
        }
    }
    
    /**
     * Copies the fragment line by line between <web-app> and </web-app>, so its sibling top-level
     * elements get the single root a document needs. Both files use UTF-8, and the wrapper has no
     * XML declaration, so the parser reads it as UTF-8. A fragment that starts with its own XML
     * declaration would end up after the root start tag and fail to parse.
     */
    private void wrapFragment(File fragmentFile, File fragmentDocumentFile) throws IOException
    {
        BufferedWriter writer = null;
        BufferedReader reader = null;
        try
        {
            
            writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(fragmentDocumentFile), "UTF8"));
            
            reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(fragmentFile), "UTF8"));
            
            writer.write("<web-app>");
            writer.newLine();
            
            String lineStr = null;
            while ((lineStr = reader.readLine()) != null)
            {
                writer.write(lineStr);
                writer.newLine();
            }
            
            writer.write("</web-app>");
        }
        finally
        {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(reader);
        }
    }
        
    /**
     * Only these seven element types are merged; anything else in a fragment, such as
     * welcome-file-list, is parsed but dropped. Each call scans webXmlDocument again, so the
     * places it finds include elements inserted by earlier calls.
     */
    private void mergeFragmentDocument(Document fragmentDocument)
    {
        insertFragmentElements(fragmentDocument, "context-param");

        insertFragmentElements(fragmentDocument, "filter");
        insertFragmentElements(fragmentDocument, "filter-mapping");
        
        insertFragmentElements(fragmentDocument, "listener");
        
        insertFragmentElements(fragmentDocument, "servlet");
        insertFragmentElements(fragmentDocument, "servlet-mapping");
        
        insertFragmentElements(fragmentDocument, "mime-mapping");
        
    }

    private void insertFragmentElements(Document fragmentDocument, String insertElementName)
    {
        // getElementsByTagName matches at any depth of the wrapped fragment, not only directly
        // under its root.
        NodeList nodes = fragmentDocument.getElementsByTagName(insertElementName);
        if (nodes.getLength() == 0)
            return;
        
        int i = 0;
        for ( ; i < webXmlElementOrder.length; i++)
        {
            if (webXmlElementOrder[i].equals(insertElementName))
            {
                break;
            }
        }

        /**
         * 判断"insertElementName"是否为合法的web.xml元素
         */
        if (i == webXmlElementOrder.length)
            return;

        /**
         * 查找原web.xml中"insertElementName"元素的后一个元素，也就是原web.xml中该
         * 元素的末尾，用于插入web-fragment中的该元素
         */
        Node insertNode = null;
        // The scan starts just past the element's own place in the order. For listener it tries
        // servlet, servlet-mapping, session-config and so on, and the first of these found in the
        // template becomes the anchor. New listeners therefore land after the template's existing
        // listeners and before its first servlet.
        for (i++ ; i < webXmlElementOrder.length; i++)
        {
            NodeList list = webXmlDocument.getElementsByTagName(webXmlElementOrder[i]);
            if (list.getLength() > 0)
            {
                insertNode = list.item(0);
                break;
            }
        }

        Element docElement = webXmlDocument.getDocumentElement();
        
        // No later element type exists in the template, so the copies are appended at the end of
        // the root element.
        if (insertNode == null)
        {
            for (int j = 0; j < nodes.getLength(); j++)
            {
                Node node = nodes.item(j);
                docElement.insertBefore(copyNode(node), null);
            }
        }
        else
        {
            for (int j = 0; j < nodes.getLength(); j++)
            {
                Node node = nodes.item(j);
                // Inserting every copy before the same anchor keeps the fragment's own order.
                docElement.insertBefore(copyNode(node), insertNode);
            }
        }
    }
    
    /**
     * 复制node到webXmlDocument中
     * 
     * @param sourceNode node的Document必须为fragmentDocument
     * @return webXmlDocument中的node
     */
    private Node copyNode(Node sourceNode)
    {
        // Nodes parsed from the fragment belong to another Document and cannot be inserted into
        // webXmlDocument directly. So the subtree is rebuilt with webXmlDocument's factory
        // methods.
        Node targetNode = null;
        
        if (sourceNode.getNodeType() == Node.ELEMENT_NODE)
        {
            Element sourceElement = (Element) sourceNode;
            Element targetElement = webXmlDocument.createElement(sourceElement.getTagName());
            
            NamedNodeMap sourceNodeAttrs = sourceElement.getAttributes();
            for (int i = 0; i < sourceNodeAttrs.getLength(); i++)
            {
                Node node = sourceNodeAttrs.item(i);
                // Attributes are copied by qualified name and value only, with no namespace
                // information.
                targetElement.setAttribute(node.getNodeName(), node.getNodeValue());
            }
            
            NodeList sourceChildNodes = sourceElement.getChildNodes();
            for (int i = 0; i < sourceChildNodes.getLength(); i++)
            {
                Node childNode = sourceChildNodes.item(i);
                Node childNodeCopy = copyNode(childNode);
                // Unsupported child types such as processing instructions come back null and are
                // left out. The element nodes passed in by insertFragmentElements never come back
                // null.
                if (childNodeCopy != null)
                    targetElement.appendChild(childNodeCopy);
            }
            
            targetNode = targetElement;
        }
        else if (sourceNode.getNodeType() == Node.TEXT_NODE)
        {
            Text sourceText = (Text) sourceNode;
            Text targetText = webXmlDocument.createTextNode(sourceText.getNodeValue());
            targetNode = targetText;
        }
        else if (sourceNode.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            targetNode = webXmlDocument.createCDATASection(sourceNode.getNodeValue());
        }
        else if (sourceNode.getNodeType() == Node.COMMENT_NODE)
        {
            Comment sourceComment = (Comment) sourceNode;
            Comment targetComment = webXmlDocument.createComment(sourceComment.getNodeValue());
            targetNode = targetComment;
        }
        else
        {
            targetNode = null;
            logger.warn("Invalid node type: " + sourceNode.getNodeType());
        }
        
        return targetNode;
    }
    
    /**
     * Serializes the merged document with indentation to WEB-INF/web.xml, replacing the deployed
     * descriptor and not the assembly template. Errors are logged and not rethrown, so startup
     * carries on.
     */
    private void saveWebXml()
    {
        FileOutputStream fileOutStream = null;
        try
        {
            TransformerFactory transfactory = TransformerFactory.newInstance();
            Transformer transformer = transfactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT,"yes");    
            DOMSource source = new DOMSource(webXmlDocument);
            
            File webXmlFile = new File(webInfDir, webXmlName);
            fileOutStream = new FileOutputStream(webXmlFile);
            StreamResult  result = new StreamResult(fileOutStream); 
            transformer.transform(source, result);
            fileOutStream.flush();
        }
        catch (Exception ex)
        {
            logger.error("Save web.xml error", ex);
        }
        finally
        {
            IOUtils.closeQuietly(fileOutStream);
        }
    }
}
