/*
 * Starts an embedded Catalina server when the Spring container initializes this bean, and stops it
 * when the container destroys it. Startup runs init() and then start(). init points catalina.home
 * and catalina.base at the o2o.home system property and makes this class's loader the thread
 * context loader. It then reads the HTTP and HTTPS ports from conf/http.properties, publishes them
 * as system properties and writes them into the Connector elements of conf/server.xml. start()
 * assembles the web.xml of each application directory, then creates and starts Catalina and keeps
 * it in a field so destroy() can stop it.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.catalina.startup.Catalina;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TomcatStartup implements DisposableBean, InitializingBean {
    private Log logger = LogFactory.getLog(TomcatStartup.class);
    
    /**
     * Name of the system property used as both Catalina home and Catalina base. The code reads it
     * but never sets it, so it must be defined before the bean starts.
     */
    public static final String O2O_HOME = "o2o.home";

    private String  catalinaHome  = null;
    private String  catalinaBase  = null;

    /**
     * Created only by start(), so it stays null until the application descriptors have been
     * assembled.
     */
    private Catalina catalina     = null;

    /**
     * Captured by initClassLoader and handed to Catalina in start(), so init must run before
     * start.
     */
    private ClassLoader classLoader = null;
    
    /**
     * Spring calls this once the bean's properties are set. Catching Throwable lets any failure be
     * logged before it is passed on.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        try {
            logger.info("Starting Embedded Tomcat Server ...") ;
            init();
            start() ;
            logger.info("Starting Embedded Tomcat Server succeeded. ...") ;
        } catch (Throwable e) {
            logger.warn("Starting Embedded Tomcat Server failed, ", e) ;
            // Exceptions and Errors are rethrown, so the bean does not initialize with no server
            // running.
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
        }
    }

    @Override
    public void destroy() {
        // stopCatalina uses the catalina field without a null check. If start() never ran, this
        // call fails.
        logger.info("stoping Embedded Tomcat Server ...") ;
        stopCatalina();
        logger.info("stoping Embedded Tomcat Server succeeded ...") ;
    }

    /**
     * The Catalina properties and the context loader are set before the ports are read. A port
     * file that is missing or unusable aborts startup here with IllegalArgumentException, because
     * loadHttpPorts returns null instead of throwing.
     */
    public void init() {
        initCatalinaHome();
        initCatalinaBase();
        initClassLoader();
        int[] ports = loadHttpPorts();
        if (ports != null && ports.length == 2) {
            // The ports go into system properties as well as into server.xml. For example, 8080
            // and 8443 in http.properties become httpPort=8080 and httpsPort=8443.
            System.setProperty("httpPort", String.valueOf(ports[0]));
            System.setProperty("httpsPort", String.valueOf(ports[1]));
            updateServerXmlPorts(ports);
        } else {
            throw new IllegalArgumentException("invalid paramters in http.properties.");
        }
    }
    
    private void initCatalinaHome() {
      // o2o.home must be set, because System.setProperty throws NullPointerException on a null
      // value, so startup fails here if the property is missing.
      System.setProperty("catalina.home",
              System.getProperty(O2O_HOME));
      if (catalinaHome == null) {
          catalinaHome = System.getProperty(O2O_HOME);
      }
    }

    private void initCatalinaBase() {
        System.setProperty("catalina.base",
                System.getProperty(O2O_HOME));
        if (catalinaBase == null) {
            catalinaBase = System.getProperty(O2O_HOME);
        }
    }
    
    private void deployWebApps() {
        // start() runs this before Catalina starts, so each app directory under web/apps except
        // ROOT gets its WEB-INF/web.xml assembled first. deployedWars stays empty here.
        File appBase = new File(catalinaBase, "/web/apps");

        final Set<String> deployedWars = new HashSet<String>();
        
         FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                if (file.isDirectory() && !name.equals("ROOT") && !deployedWars.contains(name)) {
                    return true;
                }
                
                return false;
            }
        };
        
        // The filter lets through only subdirectory names other than ROOT. File.list gives no
        // fixed order, so applications are assembled in no particular sequence.
        String[] apps = appBase.list(filter);
        for (String app : apps) {
            // webappPath only appears in the log message; the assembler is given the directory
            // path instead.
            String webappPath = "/" + app;
            String webappRoot = new File(appBase, app).getPath();
            logger.info("Deploying web application \"" + webappRoot + "\" to \"" + webappPath + "\"");
            deployWebApp(webappRoot);
        }
        
    }

    private void initClassLoader() {
        // The loader that loaded this bootstrap class becomes the starting thread's context loader
        // and later the parent loader given to Catalina.
        classLoader = this.getClass().getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    /**
     * load apache tomcat server's http port and https port from properties file.
     * 
     * @return is first port http port, second is https port. null if paramter
     *         invalid.
     */
    private int[]  loadHttpPorts() {
        int[] ports = null;
        Properties properties = new Properties();
        FileInputStream propertiesInputStream = null;
        try {
            propertiesInputStream = new FileInputStream(new File(
                    ServerContext.getO2OHome(), "conf/http.properties"));
            properties.load(propertiesInputStream);
            // Both keys are required. A missing key makes getProperty return null and parseInt
            // throw NumberFormatException, which the catch below turns into a null result, just
            // like a missing file.
            int port = Integer.parseInt(properties.getProperty("o2o.http.port"));
            int tlsPort = Integer.parseInt(properties.getProperty("o2o.https.port"));
            ports = new int[] { port, tlsPort };
        } catch (Exception e) {
            // Failures are logged and swallowed here; the caller detects them through the null
            // return value.
            logger.error(null, e);
        } finally {
            IOUtils.closeQuietly(propertiesInputStream);
        }

        return ports;
    }

    /**
     * Rewrites conf/server.xml in place, where ports[0] is the HTTP port and ports[1] is the HTTPS
     * port.
     */
    private void updateServerXmlPorts(int[] ports) {
        File serverXml = new File(ServerContext.getO2OHome(), "conf/server.xml");
        
        if(!serverXml.canWrite()){
            serverXml.setWritable(true);
        }
        
        if (serverXml != null && serverXml.exists()) {
            Document document = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            factory.setNamespaceAware(false);
            try {
                document = factory.newDocumentBuilder().parse(serverXml);
            } catch (ParserConfigurationException e) {
                logger.warn("setWebServerPort() Parse "
                        + serverXml.getPath()
                        + " get ParserConfigurationException: ", e);
            } catch (SAXException e) {
                logger.warn("setWebServerPort() Parse " + serverXml.getPath()
                        + " get SAXException: ", e);
            } catch (IOException e) {
                logger.warn("setWebServerPort() Parse " + serverXml.getPath()
                        + " get IOException: ", e);
            }
            // A parse failure skips the rewrite without failing startup; init has already
            // published the ports as system properties.
            if (document == null) {
                logger.warn("Can not create document - 'conf/server.xml'.");
                return;
            }

            Element root = document.getDocumentElement();
            if (root == null) {
                logger.warn("Can not find root element in file - 'conf/server.xml'.");
                return;
            }
            Node node = null;
            // Every element named Connector is examined, at whatever depth it sits under the root.
            int nodesLength = root.getElementsByTagName("Connector").getLength();
            int httpPort = ports[0];
            int httpsPort = ports[1];
            if (nodesLength > 0) {
                for (int i = 0; i < nodesLength; i++) {
                    node = root.getElementsByTagName("Connector").item(i);
                    // Plain HTTP connectors are recognised by either the HTTP/1.1 protocol value
                    // or the NIO protocol class name. Any other protocol value falls through to
                    // the AJP check below.
                    if (node.getAttributes().getNamedItem("protocol")
                            .getNodeValue().equals("HTTP/1.1")
                            || node.getAttributes().getNamedItem("protocol")
                                    .getNodeValue()
                                    .equals("org.apache.coyote.http11.Http11NioProtocol")) {
                        // A connector with a non-blank scheme is changed only when that scheme is
                        // https, and then its port becomes the HTTPS port. Connectors with any
                        // other non-blank scheme keep their settings.
                        if (node.getAttributes().getNamedItem("scheme") != null
                                && !StringUtils.isBlank(node.getAttributes()
                                        .getNamedItem("scheme").getNodeValue())) {
                            if (node.getAttributes().getNamedItem("scheme")
                                    .getNodeValue().equals("https")) {

                                Node attributeNode = node.getAttributes()
                                        .getNamedItem("port");
                                attributeNode
                                        .setNodeValue(String.valueOf(httpsPort));
                                node.getAttributes().setNamedItem(attributeNode);
                            }
                        } else {
                            // A connector with no scheme is treated as the plain HTTP one: port
                            // becomes ports[0] and redirectPort becomes ports[1]. For example,
                            // {8080, 8443} gives port="8080" and redirectPort="8443".
                            Node attributeNode = node.getAttributes()
                                    .getNamedItem("port");
                            attributeNode
                                    .setNodeValue(String.valueOf(httpPort));
                            node.getAttributes().setNamedItem(attributeNode);
                            Node attributeNode2 = node.getAttributes()
                                    .getNamedItem("redirectPort");
                            attributeNode2.setNodeValue(String
                                    .valueOf(httpsPort));
                            node.getAttributes()
                                    .setNamedItem(attributeNode2);
                        }
                    }
                    // AJP connectors keep their own port; only an existing redirectPort is pointed
                    // at the HTTPS port.
                    if (node.getAttributes().getNamedItem("protocol")
                            .getNodeValue().equals("AJP/1.3")) {
                        if (node.getAttributes().getNamedItem("redirectPort") != null) {
                            Node attributeNode = node.getAttributes()
                                    .getNamedItem("redirectPort");
                            attributeNode
                                    .setNodeValue(String.valueOf(httpsPort));
                            node.getAttributes().setNamedItem(attributeNode);
                        }
                    }
                }
            }
            // The whole modified document is written back over conf/server.xml, which is why write
            // permission is requested before parsing. A transformer failure is only logged.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer;
            try {
                transformer = tf.newTransformer();
                DOMSource source = new DOMSource(document);
                transformer.transform(
                        source,
                        new StreamResult(new File(ServerContext.getO2OHome(),
                                "conf/server.xml")));
            } catch (TransformerConfigurationException e) {
                logger.warn("setWebServerPort() Parse "
                        + serverXml.getPath()
                        + " get TransformerConfigurationException: ", e);
            } catch (TransformerException e) {
                logger.warn("setWebServerPort() Parse " + serverXml.getPath()
                        + " get TransformerException: ", e);
            }
        } else {
            logger.warn("Can not find file - 'conf/server.xml'.");
        }
    }

    /**
     * init must already have run, so that the catalina.* properties and classLoader are set. The
     * bootstrap loader becomes the parent class loader given to Catalina.
     */
    public void start() {
      deployWebApps();
      this.catalina = new Catalina();
      this.catalina.setParentClassLoader(this.classLoader);
      this.catalina.start();
    }

    private void stopCatalina() {
        this.catalina.stop();
    }
    
    private void deployWebApp(String webappRoot)
    {
        // A new assembler is made for each application, and it reads and writes only under that
        // application's WEB-INF directory.
        WebAppAutoAssembler assembler = new WebAppAutoAssembler(webappRoot);
        assembler.assembleWebConfig();
    }
    
    
}
