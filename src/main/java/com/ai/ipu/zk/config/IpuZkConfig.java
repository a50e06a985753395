/*
 * Loads ipu-zk.xml from the classpath and turns each configured zookeeper element into a
 * name-keyed map of string attributes, which the static getters read. getInstance builds the
 * singleton lazily on first use, and every getter goes through it, so the file is parsed once and
 * later lookups are plain map reads. Getters for optional settings fall back to fixed defaults
 * when an attribute is absent, while hosts, auth and acl return null in that case.
 */
package com.ai.ipu.zk.config;

import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.zk.util.IpuZkConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * zk配置
 */
public class IpuZkConfig {
    private static final String ZK_CONFIG_FILE = "ipu-zk.xml";
    private static final String ROOT_PATH = "zookeepers";
    private static final String CONFIG_PATH = "zookeeper";
    private static final String CONFIG_PATH_ATTR = CONFIG_PATH + "_attr";
    private static final String CONFIG_ATTR = "config_attr";

    private static final String ZK_NAME = "zk_name";
    private static final String ZK_ATTR = "zk_attr";

    public static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";
    private static IpuZkConfig config;

    private Map<String, Object> zookeepersMap;

    @SuppressWarnings("unchecked")
    private IpuZkConfig() throws Exception {
        Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(ZK_CONFIG_FILE));

        Map<String, ?> originData = dh.getAll();
        // The casts assume getAll yields the root element's children as a list of maps, each
        // carrying its own attribute map under zookeeper_attr and its child elements as a list
        // under zookeeper.
        List<Map<String, Object>> configs = (List<Map<String, Object>>) originData.get(ROOT_PATH);
        zookeepersMap = new HashMap<>();
        for (Map<String, Object> config : configs) {
            Map<String, Object> zookeeperMap = new HashMap<>();
            Map<String, String> configAttr = new HashMap<>();
            Map<String, String> zkAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ATTR);
            List<Map<String, Object>> zkList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
            // Only children carrying config_attr contribute; each adds its name attribute mapped
            // to its value attribute, and a repeated name keeps the last value.
            for (Map<String, Object> map : zkList) {
                if (map.get(CONFIG_ATTR) != null) {
                    Map<String, String> configValue = (Map<String, String>) map.get(CONFIG_ATTR);
                    configAttr.put(configValue.get(ATTR_NAME), configValue.get(ATTR_VALUE));
                }
            }
            zookeeperMap.put(ZK_NAME, zkAttrMap.get(ATTR_NAME));
            zookeeperMap.put(ZK_ATTR, configAttr);
            // Entries are keyed by the element's name attribute, so a later element with the same
            // name replaces an earlier one.
            zookeepersMap.put(zkAttrMap.get(ATTR_NAME), zookeeperMap);
        }
    }

    protected static synchronized IpuZkConfig getInstance() throws Exception {
        if (config == null) {
            config = new IpuZkConfig();
        }
        return config;
    }

    public Map<String, Object> getZkMap() {
        return zookeepersMap;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getZkEntity(String zkName) throws Exception {
        // Returns null when zkName matches no configured element, so zkName must name a configured
        // element before getZkAttr or any getter that relies on it is called.
        return (Map<String, Object>) getInstance().getZkMap().get(zkName);
    }

    @SuppressWarnings("unchecked")
    public static String getZkAttr(String zkName, String name) throws Exception {
        return ((Map<String, String>) getZkEntity(zkName).get(ZK_ATTR)).get(name);
    }

    /**
     * Only a missing attribute takes the default; an attribute present with an empty value is
     * returned as is.
     */
    public static String getZkDefaultAttr(String zkName, String name, String defaultValue) throws Exception {
        String value = getZkAttr(zkName, name);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public static String getConnHosts(String zkName) throws Exception {
        return getZkAttr(zkName, IpuZkConstant.CONN_HOSTS);
    }

    /**
     * The default is a string because CuratorClient parses it with Integer.parseInt, as it does
     * the session and connect timeouts, so a configured value must be a whole number.
     */
    public static String getReconnectTimeout(String zkName) throws Exception {
        return getZkDefaultAttr(zkName, IpuZkConstant.RECONNECT_TIMEOUT, "2000");
    }

    public static String getVersion(String zkName) throws Exception {
        return getZkDefaultAttr(zkName, IpuZkConstant.VERSION, "1.0");
    }

    public static String getReconnectCount(String zkName) throws Exception {
        return getZkDefaultAttr(zkName, IpuZkConstant.RECONNECT_COUNT, "3");
    }

    public static String getSessionTimeout(String zkName) throws Exception {
        return getZkDefaultAttr(zkName, IpuZkConstant.SESSION_TIMEOUT, "30000");
    }

    public static String getConnectTimeout(String zkName) throws Exception {
        return getZkDefaultAttr(zkName, IpuZkConstant.CONNECT_TIMEOUT, "3000");
    }

    public static String getAuth(String zkName) throws Exception {
        return getZkAttr(zkName, IpuZkConstant.AUTH);
    }

    public static String getAcl(String zkName) throws Exception {
        return getZkAttr(zkName, IpuZkConstant.ACL);
    }
}
