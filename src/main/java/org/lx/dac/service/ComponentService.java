/*
 * An empty class: it declares no fields or methods.
 */
package org.lx.dac.service;

public class ComponentService
{
}
