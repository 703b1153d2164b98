/*
 * Three difficulty settings, running from EASY through MEDIUM to HARD.
 */
package com.quabefen.spacecat.data;

public enum Difficulty {
	EASY, MEDIUM, HARD
}
