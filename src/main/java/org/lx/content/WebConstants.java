package org.lx.content;

/**
 * Constants shared by the web plug-ins.
 */
public interface WebConstants
{
}
