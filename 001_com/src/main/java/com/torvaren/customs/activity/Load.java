package com.torvaren.customs.activity;

import com.torvaren.ujs.engine.Edit;

/**
 * Loads a stored document, or a row of one, into the form of the context (the engine's "edit":
 * the instance "iid" of the type "typeName"). NextWare, NextByCollection and CalculateCost log
 * under its name.
 */
public class Load extends Edit {
}
