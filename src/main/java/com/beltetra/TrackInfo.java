/*
 * Plain mutable holder for four tag strings; any field that is never assigned stays null.
 */
package com.beltetra;

/**
 * Tags of a file track, handed to an {@link InfoCallback}.
 */
public class TrackInfo {

	public String artist;
	public String album;
	public String year;
	public String genre;
}
