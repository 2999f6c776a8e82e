/*
 * Inherits all parsing and fields from ADE unchanged, under a separate command class.
 */
package com.alvovik.peeem.service.protocol;

public class GGC extends ADE{
}
