package com.ai.ipu.zk;

import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.OperType;

import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;

/**
 * 分布式协调客户端接口出口
 */
public interface ICuratorClient extends IZkClient {

	/**
	 * 为指定的节点绑定监听，监听节点自身数据的变更
	 */
	public NodeCache addNodeCacheListener(OperType type, String path, boolean cache, AbstractEventWatcher<NodeCacheListener> watcher) throws Exception;

	/**
	 * 为指定的节点绑定持久监听，实现监听子目录和子目录内容的变更
	 */
	public PathChildrenCache addPathCacheListener(OperType type, String path, boolean cache, AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception;

	/**
	 * 为指定的节点绑定持久监听，实现监听自身所以的信息
	 */
	public TreeCache addTreeCacheListener(OperType type, String path, boolean cache, AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception;
}
