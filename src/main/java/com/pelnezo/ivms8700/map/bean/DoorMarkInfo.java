/*
 * A door mark, with only the fields common to all marks.
 */
package com.pelnezo.ivms8700.map.bean;

public class DoorMarkInfo extends MarkInfo {
}
