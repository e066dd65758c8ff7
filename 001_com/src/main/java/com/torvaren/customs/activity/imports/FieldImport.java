/*
 * Describes one imported field: a source column name, a target name held in neoName, and an
 * optional Cast that converts raw values. set converts and stores a value, get converts without
 * storing, and equality rests on the name alone.
 */
package com.torvaren.customs.activity.imports;

import org.configurator.Type;

public class FieldImport {

	private String name = null;

	private String neoName = null;

	private Object value = null;

	/**
	 * Raw type, so values of any type reach the Cast; a value of the wrong type fails with
	 * ClassCastException inside the converter.
	 */
	private Cast cast = null;

	String[] dbfNames = null;
	
	private boolean isCould = false;
	
	public FieldImport(String name, String neoName, Cast cast) {
		if (name == null) {
			throw new IllegalArgumentException();
		}
		this.cast = cast;
		// Stored in upper case, so "decl" and "DECL" give equal FieldImports; setName below stores
		// its argument unchanged.
		this.name = name.toUpperCase();
		this.neoName = neoName;
	}

	public Cast getCast() {
		return cast;
	}

	public void setCast(Cast cast) {
		this.cast = cast;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException();
		}
		this.name = name;
	}

	public String getNeoName() {
		return neoName;
	}

	public void setNeoName(String neoName) {
		this.neoName = neoName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * With no Cast the raw value is stored as is; otherwise the Cast's result, which may be null,
	 * is stored.
	 */
	public void set(Object value) {
		if (cast == null)
			this.value = value;
		else
			this.value = cast.cast(value);
	}

	/**
	 * Same conversion as set, but the stored value is left untouched.
	 */
	public Object get(Object value) {
		if (cast == null)
			return value;
		else
			return cast.cast(value);
	}

	/**
	 * Equal only by name, compared case-sensitively to match hashCode; cast, value and neoName are
	 * ignored.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (!(obj instanceof FieldImport))
			return false;

		if (!this.name.equals(((FieldImport) obj).getName()))
			return false;

		return true;
	}

	public int hashCode() {
		return this.name.hashCode();
	}

	/**
	 * Returns true for every entity type.
	 */
	public boolean isAvaliable(Type entityType) {
		return true;
	}

	public boolean isCould() {
		return isCould;
	}

	public void setCould(boolean isCould) {
		this.isCould = isCould;
	}
}
