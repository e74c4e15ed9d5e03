/*
 * Declares Audio423098 as a subclass of Audio423100 that adds nothing of its own.
 */
package com.welrivik.brasileirosnew;

public class Audio423098 extends Audio423100 {}
