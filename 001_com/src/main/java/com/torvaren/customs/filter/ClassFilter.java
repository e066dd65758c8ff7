package com.torvaren.customs.filter;

import com.torvaren.ujs.engine.Activity;

/**
 * A class named in the "classFilter" annotation of a form attribute: CreateFilter runs it, in
 * place of its own filter, to build the first filter of the attribute's classifier lookup.
 */
public interface ClassFilter extends Activity {
}
