/*
 * Package-private empty Hook that HookRegistry keeps until setHook receives a non-null one.
 */
package com.velreren.c.a.init.hook;

class NoOpHook implements Hook {
}
