/*
 * Stand-in for Qt's Java runtime class QtNative, part of the Qt app that hosts this code and is not
 * rebuilt here. Wf extends it and calls none of its members.
 */
package org.qtproject.qt.android;

public class QtNative {
}
