/*
 * Adds wares to the buffer by inheriting the dt activity's behaviour unchanged.
 */
package com.torvaren.customs.activity.ecgd;

public class AddWaresToBuffer extends
		com.torvaren.customs.activity.dt.AddWaresToBuffer {

}
