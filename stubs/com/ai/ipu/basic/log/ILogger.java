package com.ai.ipu.basic.log;

/**
 * 替身：代替厂商 ipu-basic 库中的日志接口，只含本项目调用的成员
 */
public interface ILogger {

    public void debug(String msg);
}
