package com.torvaren.customs.activity;

import com.torvaren.ujs.engine.Edit;

/**
 * Loads a stored document, or a row of one, into the form of the context (the engine's "edit":
 * the instance "iid" of the type "typeName"). The commands that move the form to another row
 * (NextWare, NextByCollection) log under its name.
 */
public class Load extends Edit {
}
