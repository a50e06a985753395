package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身：代替厂商 ipu-basic 库中的日志工厂，交给 slf4j 输出
 */
public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            public void debug(String msg) {
                logger.debug(msg);
            }
        };
    }
}
