/*
 * Short string codes for screens and events; the codes with %1$s need one argument, filled in
 * through String.format before use.
 */
package com.fenlador.tracking;

public class TrackingCodes {
	/**
	 * Ecrans
	 */
	public static String ESPACE_AUCUN = "NULL";
	public static String ESPACE_ACCUEIL = "ACCU";
	public static String ESPACE_FLASH = "FLAS";
	public static String ESPACE_CHARGEMENT = "CHRG";
		
	/**
	 * Evénements
	 */
	public static String EVENT_START = "START";
	public static String EVENT_AJOUT_CONTACT = "CON";
	/**
	 * %1$s is replaced by the first format argument, so a value x gives "COC-" followed by x.
	 */
	public static String EVENT_AJOUT_CONTACT_CUSTOM = "COC-%1$s";
	public static String EVENT_FLASH = "FLA";
	public static String EVENT_TELEPHONE = "TEL-%1$s";
	public static String EVENT_EMAIL = "MEL-%1$s";
	public static String EVENT_URL = "URL-%1$s";
	public static String EVENT_AFFICHE = "AFF";
	public static String EVENT_RECHERCHE = "RCH";
	public static String EVENT_CLIC = "CLI";	
	public static String EVENT_STOP = "STOP";
}
