/*
 * Gives other modules one shared view of the server-address configuration and of this host's IP
 * addresses. The single instance, created when the class loads, looks for conf/server-addr.xml
 * first in the common directory next to the O2O home and then in the O2O home itself, and wraps
 * the first file found in a ServerAddressViewer. Every configuration lookup goes through that
 * viewer; when neither file exists it stays null, and the lookups return null, an empty list or
 * false. The IP getters take one component's entries, require exactly one non-blank value, and for
 * key=value custom addresses extract a single key.
 */
package com.h3c.oasis.o2oserver.util;

import com.h3c.oasis.o2oserver.bootstrap.ServerContext;
import com.h3c.oasis.o2oserver.util.ServerAddressViewer.ServerAddressConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 组件相关工具：获取组件参数、判断组件是否已经安装， 开放给各使用组件的模块
 * 
 */
public class Components {

    /**
     * Instance logger, initialized before the constructor body runs.
     */
    private Log log = LogFactory.getLog(Components.class);

    // ===========组件id定义=========
    public static final String COMP_ALL = "O2O-ALL";// 项目总的类型

    public static final String COMP_MNG = "O2O-MNG";

    public static final String COMP_AUTH = "O2O-AUTH";

    public static final String COMP_PORTAL = "O2O-PORTAL";

    public static final String COMP_REST = "O2O-REST";

    public static final String COMP_WEIXIN = "O2O-WEIXIN";
    
    public static final String COMP_XIAOBEI = "O2O-Xiaobei";
    
    public static final String COMP_LBS = "O2O-LBS";

    // ======================
    private static final Components INSTANCE = new Components();

    /**
     * Relative path that the constructor appends to each base directory it tries.
     */
    public static final String FILE_NAME = "conf/server-addr.xml";

    /**
     * The configuration file is chosen only once, when the class loads, so a file that appears
     * later is not picked up.
     */
    public static Components getInstance() {
        return INSTANCE;
    }

    private ServerAddressViewer addressViewer;

    private Components() {
        // 优先读取 o2oserver/../common/conf/ 下的 server-addr.xml，
        // 不存在时再读取 o2oserver/conf/ 下的
        String path = ServerContext.getO2OHome() + "/../" + "common/" + Components.FILE_NAME;
        File file = new File(path);
        // When both files exist the common directory wins; if neither exists, addressViewer stays
        // null.
        if (file.exists()) {
            addressViewer = new ServerAddressViewer(file);
            return;
        }
        
        // Fallback location under the O2O home itself.
        path = ServerContext.getO2OHome() + "/" + Components.FILE_NAME;
        file = new File(path);
        if (file.exists()) {
            addressViewer = new ServerAddressViewer(file);
            return;
        }
    }

    /**
     * 缓存本地ip地址
     */
    private Set<String> localAddresses;

    /**
     * 获取本地所有ip地址（Inet4和Inet6）
     * 
     * @return Immutable ip集合，系统当前接口网卡所有ip
     */
    public synchronized Set<String> getLocalAddreses() {
        // Synchronized so that concurrent first calls build and store the set only once; a cached
        // empty set is not reused, so a host with no addresses is scanned again on every call.
        if (localAddresses != null && localAddresses.size() != 0) {
            return localAddresses;
        }

        Set<String> ips = new HashSet<String>();

        // Walks every interface the platform reports and collects each address as text, both IPv4
        // and IPv6.
        try {
            for (Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces(); nifs
                .hasMoreElements();) {
                NetworkInterface nif = nifs.nextElement();

                for (Enumeration<InetAddress> ipAddrs = nif.getInetAddresses(); ipAddrs
                    .hasMoreElements();) {
                    InetAddress ipAddr = ipAddrs.nextElement();
                    if (ipAddr == null) {
                        continue;
                    }
                    String ip = ipAddr.getHostAddress();
                    log.debug(nif.getName() + ", ip = " + ip);
                    if (ip == null) {
                        continue;
                    }
                    // The HashSet drops an address that appears on more than one interface.
                    ips.add(ip.trim());// 去掉ip地址的空格
                }
            }
        } catch (SocketException e) {
            // A failure ends the scan, and whatever was collected so far is still cached; an empty
            // result triggers a fresh scan on the next call.
            log.warn(null, e);
        }

        // Callers receive a read-only view, so they cannot alter the cache.
        localAddresses = Collections.unmodifiableSet(ips);
        return localAddresses;
    }

    /**
     * 获取iMC-PLAT组件的ip地址
     * 
     * @return 仅当存在唯一一个非空白地址时返回该地址，否则返回null
     */
    public String getPlatServerIp() {
        // ips中只能有一个配置项
        if (addressViewer == null) {
            return null;
        }

        // Unlike the other getters, this one reads the plain address field rather than the custom
        // address.
        ServerAddressConfig[] addrConfigs = addressViewer
            .getConfigsByComponentId("iMC-PLAT");
        List<String> ips = new ArrayList<String>();
        for (ServerAddressConfig config : addrConfigs) {
            String ip = config.getAddress();
            if (ip == null || ip.trim().equals("")) {
                continue;
            }

            ips.add(ip);
        }

        // Both zero and two or more non-blank entries count as misconfigured; the value returned
        // is untrimmed even though blankness was tested after trimming.
        if (ips == null || ips.size() != 1) {
            log
                .warn("incorrect config for iMC-PLAT, customAddress == null or size == 0.");
            return null;
        }

        return ips.get(0);
    }

    /**
     * 获取iMC-UAM-PS组件的ip地址。<br/>
     * 
     * 该组件配置项CustomAddress格式:OCC_ID=1&EAD_SERVER_IP=203.0.113.1<br/>
     * 非空白的配置项必须唯一，否则返回null
     * 
     * @return 取得的ip地址，如果没有则返回null
     */
    public String getEadServerIp() {
        // ips中只能有一个配置项
        if (addressViewer == null) {
            return null;
        }

        ServerAddressConfig[] addrConfigs = addressViewer
            .getConfigsByComponentId("iMC-UAM-PS");
        List<String> ips = new ArrayList<String>();
        for (ServerAddressConfig config : addrConfigs) {
            String ip = config.getCustomAddress();
            if (ip == null || ip.trim().equals("")) {
                continue;
            }

            ips.add(ip);
        }

        if (ips == null || ips.size() != 1) {
            log
                .warn("incorrect config for iMC-UAM-PS, customAddress == null or size == 0.");
            return null;
        }

        String res = null;

        String[] kvs = ips.get(0).split("&");
        for (String kv : kvs) {
            if (kv.indexOf("EAD_SERVER_IP") >= 0) {
                res = kv.substring(kv.indexOf("=") + 1);
                break;
            }
        }

        // Null when no segment mentions the key.
        return res;

    }

    /**
     * 
     * 获取iMC-DAM组件的ip地址。<br/>
     * 
     * 该组件配置项CustomAddress格式:DAM_COMPONET_SOCK=../majorTemp/DamListener<br/>
     * DAM_SERVER_IP=203.0.113.1&DAM_SERVER_PORT=161<br/>
     * 非空白的配置项必须唯一，否则返回null
     * 
     * @return 取得的ip地址字符串，如果没有则返回null
     */
    public String getDamServerIp() {
        // id="iMC-DAM"的非空白配置项customAddress只能有一个
        if (addressViewer == null) {
            return null;
        }

        // Applies the same single-entry rule as getEadServerIp to iMC-DAM custom addresses.
        ServerAddressConfig[] addrConfigs = addressViewer
            .getConfigsByComponentId("iMC-DAM");
        List<String> ips = new ArrayList<String>();
        for (ServerAddressConfig config : addrConfigs) {
            String ip = config.getCustomAddress();
            if (ip == null || ip.trim().equals("")) {
                continue;
            }

            ips.add(ip);
        }

        if (ips == null || ips.size() != 1) {
            log
                .warn("incorrect config for iMC-DAM, customAddress == null or size == 0.");
            return null;
        }

        String res = null;

        String[] kvs = ips.get(0).split("&");
        for (String kv : kvs) {
            if (kv.indexOf("DAM_SERVER_IP") >= 0) {
                res = kv.substring(kv.indexOf("=") + 1);
                break;
            }
        }

        return res;

    }

    /**
     * Performs the same single-entry lookup for iMC-EMO with the EMO_SERVER_IP key.
     */
    @Deprecated
    public String getEmoServerIp() {
        if (addressViewer == null) {
            return null;

        }
     // ips中只能有一个配置项
        ServerAddressConfig[] addrConfigs = addressViewer
            .getConfigsByComponentId("iMC-EMO");
        List<String> ips = new ArrayList<String>();
        for (ServerAddressConfig config : addrConfigs) {
            String ip = config.getCustomAddress();
            if (ip == null || ip.trim().equals("")) {
                continue;
            }

            ips.add(ip);
        }

        if (ips == null || ips.size() != 1) {
            log
                .warn("incorrect config for iMC-EMO, customAddress == null or size == 0.");
            return null;
        }

        String res = null;

        String[] kvs = ips.get(0).split("&");
        for (String kv : kvs) {
            if (kv.indexOf("EMO_SERVER_IP") >= 0) {
                res = kv.substring(kv.indexOf("=") + 1);
                break;
            }
        }

        return res;
    }

    /**
     * 获取指定组件配置项信息，如果不存在该项值，则返回一个空的集合。
     * 
     * @param compId
     * @return
     */
    public List<String> getCompParams(String compId) {
        // Blank ids are rejected with IllegalArgumentException, not only null ones.
        if (StringUtils.isBlank(compId)) {
            throw new IllegalArgumentException("compId cannot be null.");
        }

        // Builds a fresh mutable list on each call; entries are the raw custom addresses,
        // untrimmed, in the order the viewer returns them.
        List<String> res = new ArrayList<String>();
        if (addressViewer == null) {
            return res;

        }
        ServerAddressConfig[] addrConfigs = addressViewer
            .getConfigsByComponentId(compId);
        // 返回所有不为空的配置项
        if (addrConfigs == null || addrConfigs.length == 0) {
            return res;
        }

        for (ServerAddressConfig config : addrConfigs) {
            String customAddr = config.getCustomAddress();
            if (customAddr == null || customAddr.trim().equals("")) {
                continue;
            }
            res.add(customAddr);
        }

        // An empty result is logged only at debug level and is not treated as an error.
        if (res.size() == 0) {
            log.debug("configuration with " + compId + " does not exists.");
        }

        return res;
    }

    /**
     * 根据组件类型，获取组件配置信息
     * 
     * @param compId
     *            组件类型
     * @return 配置信息
     */
    public ServerAddressConfig[] getConfigsByComponentId(String compId) {
        if (StringUtils.isBlank(compId)) {
            throw new IllegalArgumentException("compId cannot be null.");
        }

        // Returns null rather than an empty array when no configuration file was found, so callers
        // must check for it.
        if (addressViewer == null) {
            return null;

        }
        return addressViewer.getConfigsByComponentId(compId);
    }

    /**
     * 当前组件是否已经安装
     * 
     * @param compId
     *            组件id
     * @return true--已经安装
     */
    public boolean isComponentInstalled(String compId) {
        if (StringUtils.isBlank(compId)) {
            throw new IllegalArgumentException("compId cannot be null.");
        }

        if (addressViewer == null) {
            return false;

        }
        ServerAddressConfig[] addrConfigs = addressViewer
            .getConfigsByComponentId(compId);
        // Counts entries regardless of their content, so a component listed only with blank
        // addresses still counts as installed, while getCompParams returns an empty list for it.
        return null != addrConfigs && addrConfigs.length > 0;
    }
}
