/*
 * Adds no behaviour; every member comes from the dt superclass.
 */
package com.torvaren.customs.activity.ec;

public class AddWaresToBuffer extends com.torvaren.customs.activity.dt.AddWaresToBuffer{
		
}
