/*
 * Both fields default to zero, and nothing keeps start at or below end.
 */
package com.qualafen.crashreporter.core;

// 两个整数值的可变容器
public class IntPair
{
    public int start = 0;
    public int end = 0;
}
