package com.ai.ipu.zk;

import com.ai.ipu.zk.util.OperType;

/**
 * 分布式协调客户端接口
 */

public interface IZkClient {

	/**
	 * 新建或者修改节点，并设置对应的值
	 */
	public boolean setValue(OperType type, String path, String value) throws Exception;

	/**
	 * 获得节点所保存的值
	 */
	public String getValue(OperType type, String path) throws Exception;

	/**
	 * 删除某一节点
	 */
	public boolean delete(OperType type, String path) throws Exception;

	/**
	 * 读取文件内容为字节数组
	 */
	public byte[] uploadFile(String osPath, String confName) throws Exception;
}
