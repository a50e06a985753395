package com.ai.ipu.basic.string;

/**
 * 替身：代替厂商 ipu-basic 库中的字符串工具，只含本项目调用的成员
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
