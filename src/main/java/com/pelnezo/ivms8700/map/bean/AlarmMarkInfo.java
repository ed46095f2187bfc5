/*
 * An alarm zone mark, with only the fields every mark has.
 */
package com.pelnezo.ivms8700.map.bean;

public class AlarmMarkInfo extends MarkInfo {
}
