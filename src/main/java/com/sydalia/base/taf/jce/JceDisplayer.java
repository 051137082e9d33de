package com.sydalia.base.taf.jce;

/**
 * Writes a struct's fields as readable text, one "name: value" line each, indented by level.
 */
public final class JceDisplayer
{
	private StringBuilder sb;
	private int _level;

	public JceDisplayer(StringBuilder sb, int level)
	{
		this.sb = sb;
		this._level = level;
	}

	public JceDisplayer display(String s, String fieldName)
	{
		for (int i = 0; i < _level; ++i)
		{
			sb.append('\t');
		}
		if (fieldName != null)
		{
			sb.append(fieldName).append(": ");
		}
		sb.append(s == null ? "null" : s).append('\n');
		return this;
	}
}
