package org.lx.content.plugins;

import org.lx.arch.plugin.Plugin;
import org.lx.content.WebConstants;

/**
 * 服务接口抽象实现类，辅助类。
 * 
 */
public abstract class AbstractPlugin implements Plugin, WebConstants
{	

}
