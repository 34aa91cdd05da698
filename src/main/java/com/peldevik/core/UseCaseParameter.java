package com.peldevik.core;

/**
 *  Parameters for each use-case
 */
public class UseCaseParameter {
	/**
	 * All three hold the raw element text, with no conversion by type.
	 */
	public String parameterName;
	public String parameterType;
	public String parameterValue;
}
