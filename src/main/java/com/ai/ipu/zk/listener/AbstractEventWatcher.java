package com.ai.ipu.zk.listener;

/**
 * Zk事件监听父类，需监听该类的并重写响应事件
 *
 * @param <T>
 */
public abstract class AbstractEventWatcher<T> {
    /**
     * 初始化监听事件
     *
     * @param event
     */
    public void initListener(T event) {
    }

    /**
     * 添加事件
     *
     * @param event
     */
    public void addListener(T event) {
    }

    /**
     * 删除事件
     *
     * @param event
     */
    public void removeListener(T event) {
    }

    /**
     * 变更事件
     *
     * @param event
     */
    public abstract void changeListener(T event);
}
