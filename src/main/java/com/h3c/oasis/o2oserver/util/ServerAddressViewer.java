/*
 * Parses the XML file once in the constructor and keeps every component element, at any depth, in
 * document order. getConfigsByComponentId wraps each element with a matching id in a
 * ServerAddressConfig, and getDbConfigs wraps that element's database descendants in
 * DatabaseConfig. Both nested classes read attributes from the live DOM elements on each call
 * through the shared attribute helper, which yields null where an attribute is absent.
 */
package com.h3c.oasis.o2oserver.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 读取 server-addr.xml：每个 component 元素是一条组件配置，其下的 database 元素是它的数据库配置。
 * 
 * <pre>
 * &lt;servers&gt;
 *   &lt;component id="O2O-ALL" address="127.0.0.1" customAddress=""&gt;
 *     &lt;database driverClassName="..." url="..." userName="..." password="..."
 *               validationQuery="..." dialectClassName="..."/&gt;
 *   &lt;/component&gt;
 * &lt;/servers&gt;
 * </pre>
 */
public class ServerAddressViewer {

    /**
     * Filled only by the constructor and not changed afterwards.
     */
    private List<Element> components = new ArrayList<Element>();

    public ServerAddressViewer(File file) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("component");
            for (int i = 0; i < nodes.getLength(); i++) {
                components.add((Element) nodes.item(i));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Can not parse " + file, e);
        }
    }

    /**
     * @return 该组件的所有配置，不存在时返回空数组
     */
    public ServerAddressConfig[] getConfigsByComponentId(String compId) {
        List<ServerAddressConfig> res = new ArrayList<ServerAddressConfig>();
        for (Element e : components) {
            // Several components sharing an id all appear in the result, in document order; a null
            // compId matches none, since equals(null) is false.
            if (e.getAttribute("id").equals(compId)) {
                res.add(new ServerAddressConfig(e));
            }
        }
        return res.toArray(new ServerAddressConfig[res.size()]);
    }

    /**
     * @return 属性值，元素没有该属性时返回null
     */
    private static String attribute(Element element, String name) {
        // hasAttribute separates a missing attribute, reported as null, from a present one, which
        // is returned unchanged even if blank.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Wraps one component element; each getter reads the DOM again instead of copying values at
     * construction.
     */
    public static class ServerAddressConfig {
        private Element element;

        ServerAddressConfig(Element element) {
            this.element = element;
        }

        public String getAddress() {
            return attribute(element, "address");
        }

        public String getCustomAddress() {
            return attribute(element, "customAddress");
        }

        public DatabaseConfig[] getDbConfigs() {
            // Searches all descendants, so database elements nested deeper under the component
            // count too; the array is empty when there are none.
            NodeList nodes = element.getElementsByTagName("database");
            DatabaseConfig[] res = new DatabaseConfig[nodes.getLength()];
            for (int i = 0; i < res.length; i++) {
                res[i] = new DatabaseConfig((Element) nodes.item(i));
            }
            return res;
        }
    }

    /**
     * Wraps one database element; each getter returns null when its attribute is missing.
     */
    public static class DatabaseConfig {
        private Element element;

        DatabaseConfig(Element element) {
            this.element = element;
        }

        public String getDriverClassName() {
            return attribute(element, "driverClassName");
        }

        public String getUrl() {
            return attribute(element, "url");
        }

        public String getUserName() {
            return attribute(element, "userName");
        }

        public String getPassword() {
            return attribute(element, "password");
        }

        public String getValidationQuery() {
            return attribute(element, "validationQuery");
        }

        public String getDialectClassName() {
            return attribute(element, "dialectClassName");
        }
    }
}
