package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 替身：代替厂商 ipu-common 库中的 xml 工具，交给 dom4j 解析。
 * 每个元素转为一个 map：name_attr 为其属性（名到值），name 为其子元素 map 的列表
 */
public class Dom4jHelper {
    private Document document;

    public Dom4jHelper(InputStream in) throws Exception {
        document = new SAXReader().read(in);
    }

    public Map<String, Object> getAll() {
        return toMap(document.getRootElement());
    }

    private static Map<String, Object> toMap(Element element) {
        Map<String, String> attrs = new HashMap<>();
        for (Attribute attr : element.attributes()) {
            attrs.put(attr.getName(), attr.getValue());
        }
        List<Map<String, Object>> children = new ArrayList<>();
        for (Element child : element.elements()) {
            children.add(toMap(child));
        }
        Map<String, Object> map = new HashMap<>();
        map.put(element.getName() + "_attr", attrs);
        map.put(element.getName(), children);
        return map;
    }
}
